/*
 * Abstract base for a match room that keeps its id, name, capacity, accepted version range,
 * visibility, owner, joined, pairing and lock flags, and parent lobby. Subclasses own the member
 * storage and expose it through getRoomMembers, getPeersNum, removePeers and getPeersString; this
 * class uses those hooks for the duplicate check, the full check, JSON output and toString.
 * addMembershipFromPeerHelper only vets a peer and numbers it, so the subclass still has to store
 * the peer after a true result.
 */
package com.garbevan;

import com.garbevan.devel.PNLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Room {

    /**
     * Room ID
     */
    protected String roomId;

    /**
     * Room Name
     */
    protected String roomName;

    /**
     * 最大構成人数
     */
    protected int maxMemberCount;

    /**
     * バージョン
     */
    protected int minVersion = 0;
    /**
     * With the defaults 0 and Integer.MAX_VALUE the range covers every non-negative version until
     * a setter narrows it.
     */
    protected int maxVersion = Integer.MAX_VALUE;

    /**
     * パブリックかどうか
     */
    protected boolean isPublic;

    /**
     * オーナーか否か
     */
    protected boolean isOwner;

    /**
     * 対戦に参加
     */
    protected boolean isJoined;

    /**
     * 参加者数
     */
    protected int joinCount;

    /**
     * ペアリング中？
     */
    protected boolean isPairingRequested;

    /**
     * Lock中？
     */
    protected boolean isLocked;

    /**
     * 親Lobby
     */
    protected Lobby lobby;

    /**
     * メンバーに追加（参加者に追加）
     * 同じユーザIDのメンバーが既にいる場合は追加しない
     * @param peer
     * @return
     */
    protected boolean addMembershipFromPeerHelper(Peer peer) {

        // Compares the candidate's user id with that of each current member; the first match
        // rejects the peer before any join number is used. Every member and the candidate need a
        // user set.
        for (Peer tmppeer : getRoomMembers()) {
            if (tmppeer.getUser().getUserId() == peer.getUser().getUserId()) {
                return false;
            }
        }

        // Post-increment gives the peer the current count and then raises it: with joinCount at 2
        // the peer is numbered 2 and joinCount becomes 3. A rejected duplicate leaves the counter
        // unchanged.
        peer.setJoinedNumber(joinCount++);
        return true;
    }

    /**
     * ルームが満員か否か
     * @return
     */
    public boolean isFullMember() {
        // Uses >= so a room holding more peers than the limit still reports full; with
        // maxMemberCount 4 and 4 peers this is true, and with the default 0 any room is full.
        return (getPeersNum() >= maxMemberCount);
    }

    /**
     * ルームID取得
     * @return
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * 構成人数取得
     * @return
     */
    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    /**
     * 部屋が公開されているか判定
     * @return
     */
    public boolean isPublished() {
        return isPublic;
    }

    /**
     * ペアリングをリクエストしたか
     * @return
     */
    public boolean isPairingRequested() {
        return isPairingRequested;
    }

    /**
     * ルームがオーナーか否か
     * @return
     */
    public boolean isOwner() {
        return isOwner;
    }

    /**
     * 部屋にいるか否か
     * @return
     */
    public boolean isJoined() {
        return isJoined;
    }

    /**
     * 部屋に参加しているのは何人か
     * @return
     */
    public int getJoinCount() {
        return joinCount;
    }

    /**
     * 部屋の名前
     * @return
     */
    public String getRoomName() {
        return roomName;
    }

    /**
     * バージョン
     * @return
     */
    public int getMinVersion() {
        return minVersion;
    }

    /**
     * バージョン
     * @return
     */
    public int getMaxVersion() {
        return maxVersion;
    }

    /**
     * 部屋がロックされてるか否か
     * @return
     */
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * 親ロビー取得
     * @return
     */
    public Lobby getLobby() {
        return lobby;
    }

    /**
     * ルームID設定
     * @param roomId
     * @return
     */
    public Room setRoomId(String roomId) {
        this.roomId = roomId;
        return this;
    }

    /**
     * 最大人数設定
     * @param maxMemberCount
     * @return
     */
    public Room setMaxMemberCount(int maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
        return this;
    }

    /**
     * ルームを公開
     * @param isPublished
     */
    public void setPublished(boolean isPublished) {
        isPublic = isPublished;
    }

    /**
     * ペアリングをリクエスト
     * @param isPairingRequested
     */
    public void setPairingRequested(boolean isPairingRequested) {
        this.isPairingRequested = isPairingRequested;
    }

    /**
     * オーナー設定
     * @param isOwner
     */
    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    /**
     * ルーム参加
     * @param isJoined
     */
    public void setJoined(boolean isJoined) {
        this.isJoined = isJoined;
    }

    /**
     * 参加者カウント設定
     * @param joinCount
     */
    public void setJoinCount(int joinCount) {
        // The value set here is the number the next accepted peer receives from
        // addMembershipFromPeerHelper.
        this.joinCount = joinCount;
    }

    /**
     * 部屋の名前設定
     * @param roomName
     * @return
     */
    public Room setRoomName(String roomName) {
        this.roomName = roomName;
        return this;
    }

    /**
     * 部屋の最小バージョン設定
     * @param minVersion
     */
    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    /**
     * 部屋の最大バージョン設定
     * @param maxVersion
     */
    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;
    }

    /**
     * 部屋の状態設定（ロックされているかどうか）
     * @param isLocked
     */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /**
     * 親ロビー設定
     * @param lobby
     */
    public void setLobby(Lobby lobby) {
        this.lobby = lobby;
    }

    /**
     * ルーム情報をJSONに変換
     * @return
     */
    public JSONObject jsonRepresentation() {
        // On JSONException the error is logged and null is returned, so callers must handle a null
        // result.
        try {
            JSONObject json = new JSONObject();
            json.put("id", roomId);
            json.put("name", roomName);
            // lobby_id is left out when no lobby is set, whereas toString writes -1 in that case.
            if (lobby != null) json.put("lobby_id", lobby.getId());
            json.put("minVersion", minVersion);
            json.put("maxVersion", maxVersion);
            json.put("max_members", maxMemberCount);
            json.put("is_public", isPublic);
            json.put("is_locked", isLocked);

            JSONArray array = new JSONArray();
            for(Peer peer : getRoomMembers()) {
                JSONObject obj = new JSONObject();
                // Each membership's id is the member user's public session id, with the user's own
                // JSON beside it.
                obj.put("id", peer.getUser().publicSessionId);
                obj.put("user", peer.getUser().toJSONObject());
                array.put(obj);
            }
            json.put("memberships", array);
            return json;
        } catch (JSONException e) {
            PNLog.e(e);
        }
        return null;
    }

    /**
     * 文字列
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(String.format("\"ID\":\"%s\",\"Name\":\"%s\",\"Lobby\":\"%d\",\"minV\":\"%d\",\"maxV\":\"%d\",\"maxMemCount\":\"%d\"",
                roomId,
                roomName,
                lobby == null? -1 : lobby.getId(),
                minVersion,
                maxVersion,
                maxMemberCount));
        // The subclass's peer text is appended directly after the room fields, with no separator
        // added here.
        buf.append(getPeersString());
        return buf.toString();
    }

    /**
     * Hooks each subclass implements over its own member collection; getPeersNum drives
     * isFullMember while getRoomMembers drives the duplicate check and the JSON output.
     */
    public abstract void removePeers(Peer peer);
    public abstract List<? extends Peer> getRoomMembers();
    public abstract int getPeersNum();
    protected abstract String getPeersString();

}
