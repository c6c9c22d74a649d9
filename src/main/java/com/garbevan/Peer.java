/*
 * Holds the per-participant state kept for another player in a room: the user, an owner flag, the
 * join order, clock and packet timing values, connection and rematch flags, and maps of timestamps
 * keyed by sequence number or by string. Every setter returns this, so values can be set in one
 * chained expression. The collection getters hand back the live maps and list, so data added by a
 * caller is seen by later reads. Subclasses must supply toStringAddress, which toString places
 * first in its output.
 */
package com.garbevan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 対戦相手やロビー人数に表示される人の情報
 * 主にサーバからreceiveした人がPeer
 */
public abstract class Peer implements Serializable {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * ユーザ情報（ユーザ名はここに）
     */
    private User user;

    /**
     * 最初に入った人か否か
     */
    private boolean isOwner;

    /**
     * 入った順番
     */
    private int joinedNumber;

    /**
     * pairing
     */
    private long subDeviceTime;
    /**
     * Public and starting at 0; no method of this class reads or changes it, so any use goes
     * straight through the field.
     */
    public long previousTimeMillis = 0;

    /**
     * パケットがSubDeviceまでに到達した時間（SubDeviceから見た、システムクロックの経過時間）
     */
    private long packetTimeStamp;

    /**
     * 現状を表すフラグ
     */
    private boolean isConnecting;
    /**
     * Both rematch flags start false and change only through their setters.
     */
    private boolean isTryRematch;
    private boolean hasReceivedRematchMessage;

    /**
     * RTTを求めるのに必要な情報を送受信したときの時間を記録してくHashMap（seqを条件に）
     */
    private HashMap<Integer, Long> received_packets_for_rtt = new HashMap<Integer, Long>();

    /**
     * 受信時間記録用
     */
    private ArrayList<Long> saved_rtts = new ArrayList<Long>();

    /**
     * SubDeviceTimeを求めるのに必要な情報をサーバから受け取ったときの時間を記録しておくHashMap
     */
    private HashMap<Integer, Long> saved_NTPTimeStamps = new HashMap<Integer, Long>();

    /**
     * 同期パケットの記録
     */
    private HashMap<String, String> syncPackets = new HashMap<String, String>();

    /**
     * スピードレベル（シミュレーション用）
     */
    private int speedLevel;

    /**
     * コンストラクタ
     */
    public Peer() {
    }

    /**
     * ユーザ設定
     * @param _user
     * @return
     */
    public Peer setUser(User _user) {
        this.user = _user;
        return this;
    }

    /**
     * オーナー設定
     * @param _is
     * @return
     */
    public Peer setIsOwner(boolean _is) {
        this.isOwner = _is;
        return this;
    }

    /**
     * 入った順番
     * @param _num
     * @return
     */
    public Peer setJoinedNumber(int _num) {
        this.joinedNumber = _num;
        return this;
    }

    /**
     * 時刻補正値
     * @param _time
     * @return
     */
    public Peer setSubDeviceTime(long _time) {
        this.subDeviceTime = _time;
        return this;
    }

    /**
     * パケット到達時間
     * @param _time
     * @return
     */
    public Peer setPacketTimeStamp(long _time) {
        this.packetTimeStamp = _time;
        return this;
    }

    /**
     * 接続中
     * @param _is
     * @return
     */
    public Peer setIsConnecting(boolean _is) {
        this.isConnecting = _is;
        return this;
    }

    /**
     * 再戦希望
     * @param _is
     * @return
     */
    public Peer setIsTryRematch(boolean _is) {
        this.isTryRematch = _is;
        return this;
    }

    /**
     * 再戦準備
     * @param _is
     * @return
     */
    public Peer setHasReceivedRematchMessage(boolean _is) {
        this.hasReceivedRematchMessage = _is;
        return this;
    }

    /**
     * RTTの送信時間記録
     * @param _key
     * @param _value
     * @return
     */
    public Peer setReceivedPacketsForRtt(Integer _key, Long _value) {
        if (this.received_packets_for_rtt == null) {
            this.received_packets_for_rtt = new HashMap<Integer, Long>();
        }
        // HashMap.put replaces the value stored under an existing key, so recording the same
        // sequence number twice keeps only the later time.
        this.received_packets_for_rtt.put(_key, _value);
        return this;
    }

    /**
     * RTTの受信時間記録
     * @param _rtts
     * @return
     */
    public Peer setSavedRtts(long _rtts) {
        // Appends to the list; repeated values are all kept, in call order, and nothing in this
        // class removes them.
        this.saved_rtts.add(_rtts);
        return this;
    }

    /**
     * 時刻補正値に必要な記録
     * @param _key
     * @param _value
     * @return
     */
    public Peer setSavedNTTPTimeStamps(Integer _key, long _value) {
        if (this.saved_NTPTimeStamps == null) {
            this.saved_NTPTimeStamps = new HashMap<Integer, Long>();
        }
        // Same replace-on-duplicate rule as the RTT map: one stored time per key.
        this.saved_NTPTimeStamps.put(_key, _value);
        return this;
    }

    /**
     * 同期パケット記録
     * @param _key
     * @param _value
     * @return
     */
    public Peer setSyncPackets(String _key, String _value) {
        if (this.syncPackets == null) {
            this.syncPackets = new HashMap<String, String>();
        }
        // Stores one string per key; a later put for the same key overwrites the earlier packet
        // text.
        this.syncPackets.put(_key, _value);
        return this;
    }

    /**
     * スピードレベルを設定（シミュレーション用）
     * @param _level
     * @return
     */
    public Peer setSpeedLevel(int _level) {
        speedLevel = _level;
        return this;
    }

    /**
     * ユーザ取得
     * @return
     */
    public User getUser() {
        return this.user;
    }

    /**
     * オーナー判定
     * @return
     */
    public boolean isOwner() {
        return this.isOwner;
    }

    /**
     * 部屋に入った順番取得
     * @return
     */
    public int getJoinedNumber() {
        return this.joinedNumber;
    }

    /**
     * 時刻補正値
     * @return
     */
    public long getSubDeviceTime() {
        return this.subDeviceTime;
    }

    /**
     * パケット到達時間
     * @return
     */
    public long getPacketTimeStamp() {
        return this.packetTimeStamp;
    }

    /**
     * 接続中判定
     * @return
     */
    public boolean isConnecting() {
        return this.isConnecting;
    }

    /**
     * 再戦希望判定
     * @return
     */
    public boolean isTryRematch() {
        return this.isTryRematch;
    }

    /**
     * 再戦希望メッセージ受信判定
     * @return
     */
    public boolean hasReceivedRematchMessage() {
        return this.hasReceivedRematchMessage;
    }

    /**
     * RTTの求めるための時間記録
     * @return
     */
    public HashMap<Integer, Long> getReceivedPacketsForRtt() {
        // Returns the field itself, not a copy, so entries removed or added by the caller change
        // this peer's record.
        return this.received_packets_for_rtt;
    }

    /**
     * RTTリスト取得
     * @return
     */
    public ArrayList<Long> getSavedRtts() {
        // Returns the list itself, so a caller that clears it drops every recorded round-trip
        // value.
        return this.saved_rtts;
    }

    /**
     * サーバとの時間記録取得
     * @return
     */
    public HashMap<Integer, Long> getSavedNTPTimeStamps() {
        return this.saved_NTPTimeStamps;
    }

    /**
     * 同期パケット取得
     * @return
     */
    public HashMap<String, String> getSyncPackets() {
        return this.syncPackets;
    }

    /**
     * スピードレベル取得
     * @return
     */
    public int getSpeedLevel() {
        return speedLevel;
    }

    @Override
    public String toString() {
        // Builds a JSON-like fragment without surrounding braces, for example "Address":"<from
        // subclass>","Type":"Owner","User":"<user text>"; the type is Common whenever isOwner is
        // false, and a user must have been set before this is called.
        return String.format("\"Address\":\"%s\",\"Type\":\"%s\",\"User\":\"%s\"",
                toStringAddress(),
                isOwner ? "Owner" : "Common",
                user.toString());
    }
    /**
     * Each subclass decides how its address is written; toString inserts the result unchanged.
     */
    public abstract String toStringAddress();
}
