// Stand-in for the channel SDK's role model (the SDK can't be had here): the setters called, and
// getters to read back what was set.
package com.bstsdk.usrcck.model;

public class GameRoleData {
    private String serverId, serverName, roleId, roleName, roleLevel, roleBalance, vipLevel, rolePower;
    private String roleGender, partyRoleId, partyName, professionId, profession, friendList, eventName;

    public void setServerId(String v) { serverId = v; }
    public void setServerName(String v) { serverName = v; }
    public void setRoleId(String v) { roleId = v; }
    public void setRoleName(String v) { roleName = v; }
    public void setRoleLevel(String v) { roleLevel = v; }
    public void setRoleBalance(String v) { roleBalance = v; }
    public void setVipLevel(String v) { vipLevel = v; }
    public void setRolePower(String v) { rolePower = v; }
    public void setRoleGender(String v) { roleGender = v; }
    public void setPartyRoleId(String v) { partyRoleId = v; }
    public void setPartyName(String v) { partyName = v; }
    public void setProfessionId(String v) { professionId = v; }
    public void setProfession(String v) { profession = v; }
    public void setFriendList(String v) { friendList = v; }
    public void setEventName(String v) { eventName = v; }

    public String getServerId() { return serverId; }
    public String getRoleId() { return roleId; }
    public String getRoleLevel() { return roleLevel; }
    public String getEventName() { return eventName; }
}
