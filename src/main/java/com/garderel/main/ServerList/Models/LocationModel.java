package com.garderel.main.ServerList.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the server list: a country group (GetIsCountry true) holding its servers, or a
 * single server with its TCP and UDP config file IDs.
 */
public class LocationModel {
    /** Ping in milliseconds; null until measured. For a group, the lowest of its servers. */
    public Integer Ping;
    private boolean isCountry;
    private boolean favorite;
    private boolean expanded;
    private String country, city, image, id, fileId, ip, tcpConfig, udpConfig;
    /**
     * Never null. A single server's list stays empty.
     */
    private final List<LocationModel> servers = new ArrayList<>();

    public void SetIsCountry(boolean isCountry) { this.isCountry = isCountry; }
    public boolean GetIsCountry() { return isCountry; }
    public void SetCountry(String country) { this.country = country; }
    public String GetCountry() { return country; }
    public void SetCity(String city) { this.city = city; }
    public String GetCity() { return city; }
    public void SetImage(String image) { this.image = image; }
    public String GetImage() { return image; }
    public void SetID(String id) { this.id = id; }
    public String GetID() { return id; }
    public void SetFileID(String fileId) { this.fileId = fileId; }
    public void SetIP(String ip) { this.ip = ip; }
    public String GetIP() { return ip; }
    public void SetTCPConfig(String tcpConfig) { this.tcpConfig = tcpConfig; }
    public String GetTCPConfig() { return tcpConfig; }
    public void SetUDPConfig(String udpConfig) { this.udpConfig = udpConfig; }
    public String GetUDPConfig() { return udpConfig; }
    public void SetFavorite(boolean favorite) { this.favorite = favorite; }
    public boolean GetFavorite() { return favorite; }
    public void SetIsExpanded(boolean expanded) { this.expanded = expanded; }
    public boolean GetIsExpanded() { return expanded; }
    /**
     * Null means not measured yet.
     */
    public void SetPing(Integer ping) { Ping = ping; }
    public Integer GetPing() { return Ping; }

    /**
     * This returns the live list, not a copy, so sorting or changing it changes the group.
     */
    public List<LocationModel> GetServers() { return servers; }
    /**
     * Appends with no duplicate check.
     */
    public void AddServer(LocationModel server) { servers.add(server); }

    /** The group's server with this IP, or null. */
    public LocationModel GetServer(String ip) {
        for (LocationModel server : servers) {
            // Every server here needs a non-null IP, or this throws. The first match wins.
            if (server.GetIP().equals(ip)) return server;
        }
        return null;
    }
}
