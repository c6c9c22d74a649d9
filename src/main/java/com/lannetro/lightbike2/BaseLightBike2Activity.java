/*
 * Hosts the Unity player and wraps the Garbevan service, so game code can call plain methods for
 * login, achievements, items, leaderboards, match data and background music. The session callbacks
 * registered in onCreate feed one queue. Raw peer messages go in unchanged, while disconnects and
 * logins become 9-byte notices built by addPacket. The game pulls one entry per receiveData call.
 * When a match starts, peer usernames are cached in session order, and that array maps a user to
 * the peer index used in notices. Lifecycle overrides forward each Activity event to
 * GarbevanGameActivityObserver after the superclass handles it.
 */
package com.lannetro.lightbike2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.garbevan.Config;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.InternalSettings;
import com.garbevan.Item;
import com.garbevan.ItemOwnership;
import com.garbevan.MatchSession;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanEventListener;
import com.garbevan.GarbevanGameActivityObserver;
import com.garbevan.Peer;
import com.garbevan.User;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Bridges the Unity player to Garbevan. Incoming messages and synthetic notices share one queue,
 * which the game drains through receiveData.
 */
public class BaseLightBike2Activity extends UnityPlayerActivity implements GarbevanEventListener{
	
	/* デバッグ用 ログ出力関係 ------------------------- */
	protected static final int logLevel = 10; 	// この値より大きいレベルのログのみ出力する
	/**
	 * Master switch for packet logging in sendData, sendDataReliably and receiveData.
	 */
	private static boolean displayPacketLog = false;			// パケットログ出力のフラグ
	/**
	 * Has effect only while displayPacketLog is also true; then unreliable sends and received
	 * Follow packets are logged too.
	 */
	private static boolean displayFollowPacketLog = false;	// Followパケットログ出力のフラグ
	
	/** 自身のActivityインスタンス */
	private static BaseLightBike2Activity instance;
	
	/** ダッシュボード表示フラグ */
	private boolean isDashboardDisplaying = false;
	
	/** ゲーム開始フラグ */
	private boolean isGameStarted = false;
	
	/** ゲームセッション管理フラグ */
	private boolean isGameSessionOpened = false;
	
	/** 受信したパケットを格納するキュー */
	private Queue<byte[]> packetQueue;
	
	/** ユーザー名のキャッシュ */
	private String[] cachedPeerNames;
	
	/** BGM用プレイヤー */
	private MediaPlayer player;
	
	/** BGM用ボリューム */
	private float volume;
	
	/**
	 * Returns the Activity stored by onCreate, or null before any onCreate has run; a later
	 * onCreate replaces it.
	 */
	public static BaseLightBike2Activity getInstance()
	{
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The static instance, the dashboard class and the queue are set before Garbevan.start and
		// the listener registration, so any callback that queues data finds packetQueue already
		// created.
		super.onCreate(savedInstanceState);
		
		// インスタンスの保持
		BaseLightBike2Activity.instance = this;
		
		// ActivityLifecycleのコールバック設定
		GarbevanGameActivityObserver.onCreate(this, savedInstanceState);
		
		// ダッシュボードクラスの設定
		InternalSettings.dashboardActivity = LightBike2DashboardActivity.class;
		
		// 受信パケットキューの初期化
		packetQueue = new LinkedList<byte[]>();
		
		// 画面をスリープさせない
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Pankia開始
		Garbevan.start(this, getGameConfig(), this);
		
		// ゲームセッションイベントリスナの設定
		Garbevan.setGameSessionListener(new GameSessionListener()
		{
			@Override
			public void onFailure(MatchSession session, Peer peer, String reason)
			{
			}

			@Override
			public void onDisconnect(MatchSession session, Peer peer)
			{
				// Turns a peer drop into a NotifyDisconnect entry in the same queue as peer
				// messages; the index comes from cachedPeerNames and falls back to 0 if the cache
				// was never filled.
				addPacket(PacketType.NotifyDisconnect, getPeerIndex(peer.getUser()));
			}

			@Override
			public void onAvailable(MatchSession session)
			{
			}

			@Override
			public void onRestart(MatchSession session)
			{
			}

			@Override
			public void onStart(MatchSession session)
			{
				// Both flags are raised here; endGame clears isGameStarted and onGameSessionClosed
				// clears isGameSessionOpened.
				isGameStarted = true;
				isGameSessionOpened = true;
				// Position in getPeers() becomes the peer index: with peers [a, b, c], the user
				// named b maps to 1 in getPeerIndex(User).
				cachedPeerNames = new String[session.getPeers().size()];
				int index = 0;
				for (Peer peer : session.getPeers()) {
					cachedPeerNames[index++] = peer.getUser().getUsername();
				}
			}

			@Override
			public void onMatchFinished(GameSet gameset)
			{
			}
			
			@Override
			public void onReceive(MatchSession session, byte[] message, Peer peer)
			{
				// Messages are queued as received, without parsing, and receiveData hands them out
				// in arrival order.
				packetQueue.add(message);
			}

			@Override
			public void onGameSessionClosed() {
				isGameSessionOpened = false;
				// Drops every entry the game has not yet polled, synthetic notices included.
				packetQueue.clear();
			}
		});
		
	}
	
    /** ゲームコンフィグの生成 */
	private Config getGameConfig()
	{
		// Built once, in onCreate, and handed to Garbevan.start.
		Config config = new Config("YOUR_GAME_KEY", Native.getValue(),"LightBike 2 Android", null, 2, 4, 2000);
		
		// IMEIによるログインを無効化
		config.setIMEILoginDisabled(true);
		
		// 近接通信の無効化
		config.setNearbyMatchEnabled(false);

		// ユーザー認証画面が自動表示されないようにする
		config.setShouldShowRegistrationAutomaticallly(false);
		
		// アイテムストアを使う場合には、trueを指定
		config.setStoreEnabled(true);				
		
		// マルチストアに対応する場合
		config.setMarketType(Garbevan.MarketType.GooglePlay);
		
		return config;
	}
	
	/** ダッシュボードが表示されているか */
	public boolean isDashboardDisplaying()
	{
		printLog("isDashboardDisplaying()", 1);
		// Raised by launchDashboard and onDashboardAppeared, lowered by onDashboardDisappeared.
		return this.isDashboardDisplaying;
	}
	
	public boolean isGameStarted()
	{
		printLog("isGameStarted()", 2);
		return this.isGameStarted;
	}
	
	public boolean isGameSessionOpened()
	{
		printLog("isGameSessionOpened()", 2);
		return this.isGameSessionOpened;
	}
	
    /** ダッシュボードを表示する */
	public void launchDashboard()
	{
		printLog("launchDashboard()", 3);
		Garbevan.launchDashboard(BaseLightBike2Activity.this);
		// The flag goes up right after the launch request, before onDashboardAppeared reports the
		// dashboard.
		this.isDashboardDisplaying = true;
	}
	
	/** ログイン状態を取得 */
	public boolean isLoggedIn()
	{
		printLog("isLoggedIn()", 1);
		return Garbevan.isLoggedIn();
	}
	
    /** ユーザ名を取得 */
	public String getUsername() {
		printLog("getUsername()", 3);
		return Garbevan.getCurrentUser().getUsername();
	}

	/** 独自課金用 商品購入 */
    public void purchaseProduct(String productId)
    {
    	printLog("purchaseProduct("+ productId +")", 5);
    }
	
	/** マーチャンダイズの倍数を取得（常に-1） */
    public int getMultipleOfMerchandise(String productId)
    {
    	printLog("getMultipleOfMerchandise("+ productId +")", 5);
    	return -1;
    }

    /** 実績解除 */
	public void unlockAchievement(int id) 
	{
		printLog("unlockAchievement("+ id +")", 5);
		Garbevan.unlockAchievement(id);
	}
	
	/** 実績解除状態を取得 */
	public boolean isAchievementUnlocked(int id)
	{
		printLog("isAchievementUnlocked("+ id +")", 2);
		return Garbevan.isAchievementUnlocked(id);
	}
	
	/** アイテムの残数を取得 */
	public long getQuantityOfItem(int itemId)
	{
		printLog("getQuantityOfItem("+ itemId +")", 2);
		return Garbevan.quantityOfItem(itemId);
	}
	
	/** アイテムの購入（サーバーに対する登録） */
	public void acquireItem(int itemId, long quantity)
	{
		printLog("acquireItem("+ itemId +", "+ quantity +")", 5);
		// The listener only logs, so the game gets no result back from acquireItem; consumeItem
		// works the same way.
		Garbevan.acquireItem(itemId, quantity, new Garbevan.AcquireItemListener(){
			@Override
			public void onFailure(GarbevanError error) {
				printLog("acquireItem.onFailure:" + error.toString(), 5);
			}
			@Override
			public void onSuccess(List<ItemOwnership> itemOwnerships) {
				printLog("acquireItem.onSuccess", 5);
				
			}
			@Override
			public void onMerged(){
				printLog("acquireItem.onMerged", 5);
			}
		});
	}
	
	/** アイテムの使用（サーバーに対する登録） */
	public void consumeItem(int itemId, long quantity)
	{
		printLog("consumeItem("+ itemId +", "+ quantity +")", 5);
		Garbevan.consumeItem(itemId, quantity, new Garbevan.ConsumeItemListener() {
			@Override
			public void onFailure(GarbevanError error) {
				printLog("consumeItem.onFailure:" + error.toString(), 5);
			}
			@Override
			public void onSuccess(List<ItemOwnership> itemOwnerships) {
				printLog("consumeItem.onSuccess", 5);
			}
			@Override
			public void onMerged(){
				printLog("consumeItem.onMerged", 5);
			}
		});
	}
	
    /** リーダーボードにスコア登録 */
	public void addScoreToLeaderboard(int id, long score)
	{
		printLog("addScoreToLeaderboard("+ id +", "+ score +")", 5);
		// Passes score before id, the reverse of this method's parameter order.
		Garbevan.postScore(score, id, true);
	}
	
	/** リーダーボードからスコア取得 */
	public long getScoreOnLeaderboard(int id)
	{
		printLog("getScoreOnLeaderboard("+ id +")", 5);
		return Garbevan.latestScoreOnLeaderboard(id);
	}
	
    /** マーチャンダイズ詳細を表示 */
    public void launchMerchandiseDetail(String productId)
    {
    	printLog("launchMerchandiseDetail("+ productId +")", 5);
    }
    
    /** マーチャンダイズの有無を取得 */
    public boolean hasMerchandise(int itemId)
    {
		printLog("hasMerchandise("+ itemId +")", 3);
		Item targetItem = Item.itemWithId(itemId);
		// False both when no item has this id and when the item has no merchandise entries.
		return targetItem != null && targetItem.getMerchandises().size() > 0;
    }
    
    /** インターネットマッチかオフラインマッチのチェック */
    public boolean isInternetMatch()
    {
    	printLog("isInternetMatch()", 3);
		return Garbevan.getGameSession().isInternetMatch();
    }
    
    /** 自分がセッションのオーナーかどうかを取得 */
    public boolean isOwner()
    {
		printLog("isOwner()", 4);
		// Finds the current user among the session peers by user id and returns that peer's owner
		// flag; if the user is not in the list, the result is false.
		for (Peer peer : Garbevan.getGameSession().getPeers()) {
			if (peer.getUser().getUserId() == Garbevan.getCurrentUser().getUserId()) {
				return peer.isOwner();
			}
		}
		return false;
    }

    /** ロビーIDの取得 */
    public int getLobbyId()
    {
    	printLog("getLobbyId()", 3);
		return Garbevan.getGameSession().getLobbyId();
    }
    
    /** セッションに参加しているプレイヤーの数を取得 */
    public int getMemberCount()
    {
    	printLog("getMemberCount()", 4);
		return Garbevan.getGameSession().getPeers().size();
    }
    
    /** セッション開始からの時間を取得 */
    public float getSessionTime()
    {
    	printLog("getSessionTime()", 1);
    	// Converts milliseconds to seconds, so 2500 ms gives 2.5f; with no game session the result
    	// is 0.0f.
    	return Garbevan.getGameSession() != null ? Garbevan.getGameSession().getElapsedTimeMillis() / 1000.0f : 
    										 0.0f;
	}
    
    /** 自分のピア番号を取得 */
    public int getPeerIndex()
    {
		// Relies on the username cache from match start, so the result is 0 before onStart has run
		// or when the name is not found.
		int peerIndex = getPeerIndex(Garbevan.getCurrentUser());
		printLog("getPeerIndex() : " + peerIndex, 4);
		return peerIndex;
    }
    
    /** データを送る（信頼性なし） */
    public void sendData(byte[] data)
    {
    	// Unreliable sends are logged only when both flags are set.
    	if (displayPacketLog && displayFollowPacketLog) {
    		Log.i("Packet", "[[Send Packet]]");
    		PacketLogger.printPacketInfo(data);
    	}
    	
    	// With no game session the data is dropped without notice.
    	if (Garbevan.getGameSession() != null) {
    		Garbevan.getGameSession().send(data, MatchSession.ConnectionType.Unreliable);
    	}
    }

    /** データを送る（信頼性あり） */
    public void sendDataReliably(byte[] data)
    {
    	if (displayPacketLog) {
    		Log.i("Packet", "[[Send Packet]]");
    		PacketLogger.printPacketInfo(data);
    	}
    	
    	if (Garbevan.getGameSession() != null) {
    		Garbevan.getGameSession().send(data, MatchSession.ConnectionType.Reliable);
    	}
    }
    
    /** 受信データを取得 */
    public byte[] receiveData()
    {
    	// poll returns null on an empty queue instead of throwing.
    	byte[] data = packetQueue.poll();
    	
    	if (data != null && displayPacketLog) {
    		// Follow packets are left out of the log unless displayFollowPacketLog is set; only
    		// the leading byte decides the type.
    		if (displayFollowPacketLog || !isFollowPacket(data)) {
    			Log.i("Packet", "[[Receive Packet]]");
    			PacketLogger.printPacketInfo(data);
    		}
    	}
    	
    	// The caller never receives null: an empty queue yields a zero-length array, which the
    	// game can test by length.
    	return data != null ? data : new byte[0];
    }
    
    /** 順位の登録 */
    public void finishGame(int playerIndex0, int playerIndex1, int playerIndex2, int playerIndex3)
    {
    	printLog("finishGame("+ playerIndex0 +", "+ playerIndex1 +", "+ playerIndex2 +", "+ playerIndex3 +")", 5);
    	
    	// Argument n is the rank value given to the n-th peer in getPeers() order, so the
    	// session's peer order must match the game's player order.
    	int[] indices = new int[]{ playerIndex0, playerIndex1, playerIndex2, playerIndex3 };
    	
    	List<Peer> peers = Garbevan.getGameSession().getPeers();
    	
    	ScoreCalculator.PlayerInfo[] playersInfo = new ScoreCalculator.PlayerInfo[peers.size()];

    	int count = 0;
    	for (Peer peer : peers) {
    		// Each PlayerInfo carries the username, that rank value and the user's getGradeTotal
    		// value for calculateScores.
    		playersInfo[count] = new ScoreCalculator().new PlayerInfo(
    				peer.getUser().getUsername(), indices[count], peer.getUser().getGradeTotal());
    		count++;
    	}
    	
    	ScoreCalculator scoreCalculator = new ScoreCalculator();
    	ScoreCalculator.PlayerScore[] scores = scoreCalculator.calculateScores(playersInfo);
    	
    	GameSet gameset = new GameSet();
    	for (ScoreCalculator.PlayerScore score : scores) {
    		// Grade points are keyed by the username held in each PlayerScore.
    		gameset.setGradePoint(score.getName(), score.getScore());
    	}
   
    	Garbevan.getGameSession().finishMatch(gameset);
    }
    
    /** ゲーム終了の通知 */
    public void endGame()
    {
    	printLog("endGame()", 5);
    	
    	if (Garbevan.getGameSession() != null) {
    		Garbevan.getGameSession().closeGameSession();
    	}
    	// isGameStarted is cleared even when there was no session to close.
    	this.isGameStarted = false;
	}
    
    /** タイトルBGM再生 */
    public void playTitleBgm()
    {
    	printLog("playTitleBgm()", 3);
    	
    	// Any current track is stopped and released first, so only one MediaPlayer is held at a
    	// time.
    	if (this.player != null)
    	{
    		stopBgm();
    	}
        // Volume resets to full with every new track, replacing a value set earlier by
        // setBgmVolume.
        volume = 1.0f;
        player = MediaPlayer.create(this, R.raw.lb2_bgm2_100203_loop);
        player.setVolume(volume, volume);
        player.setLooping(true);
        player.start();
    }

    /** バトルBGM再生 */
    public void playBattleBgm()
    {
    	printLog("playBattleBgm()", 3);
    	
    	if (this.player != null)
    	{
    		stopBgm();
    	}
        volume = 1.0f;
        player = MediaPlayer.create(this, R.raw.lb2_bgm1_100228a);
        player.setVolume(volume, volume);
        player.setLooping(true);
        player.start();
    }
    
    /** BGM停止 */
    public void stopBgm()
    {
    	printLog("stopBgm()", 3);
    	if (this.player != null)
    	{
    		player.stop();
    		// After release the field is set to null, which is what isBgmStopped checks and what
    		// lets the play methods skip stopBgm.
    		player.release();
    		player = null;
    	}
    }
    
    /** BGMが停止しているか */
    public boolean isBgmStopped()
    {
    	printLog("isBgmStopped()", 3);
    	// Reports whether a player object exists, not whether it is audible.
    	if (this.player != null)
    	{
    		return false;
    	}
    	return true;
    }
    
    /** BGMのボリューム値を取得 */
    public float getBgmVolume()
    {
    	printLog("getBgmVolume()", 3);
    	return volume;
    }
    
    /** BGMのボリューム値を設定 */
    public void setBgmVolume(float v)
    {
    	printLog("setBgmVolume("+ v +")", 3);
    	// Stored even when no player exists, and getBgmVolume returns it.
    	volume = v;
        if (player != null) {
        	player.setVolume(volume, volume);
        }
    }

    /** パケット種別(1byte)・ピア番号(4byte)・時刻(4byte)のパケットを受信キューに積む */
    public void addPacket(PacketType packetType, int from)
    {
    	// Little-endian layout: byte 0 is the type code, bytes 1 to 4 the int from, bytes 5 to 8
    	// the float 0. For from = 2, bytes 1 to 4 are 02 00 00 00.
    	ByteBuffer buffer = ByteBuffer.allocate(9);
    	buffer.order(ByteOrder.LITTLE_ENDIAN);
    	buffer.put(packetType.getValue());
    	buffer.putInt(from);
    	buffer.putFloat(0);
    	// rewind moves the position back to 0, so get copies all 9 bytes.
    	buffer.rewind();
    	
    	byte[] data = new byte[9];
    	buffer.get(data);
    	packetQueue.add(data);
    }
    
    /**
     * Matches by username against the cache filled in onStart. It returns 0 both when nothing
     * matches and when the cache is null, so 0 is also the first peer's real index.
     */
    private int getPeerIndex(User peerInfo)
    {
    	if (cachedPeerNames != null) {
    		for (int i = 0; i < cachedPeerNames.length; i++) {
    			if (peerInfo.getUsername().equals(cachedPeerNames[i])) {
    				return i;
    			}
    		}
    		Log.w("Error", "Failed to get peer index.");
    		return 0;
    	} else {
    		Log.w("Error", "Failed to get peer index. Cached peer list is null.");
    		return 0;
    	}
    }
    
    private boolean isFollowPacket(byte[] data)
    {
		// Only the leading type byte is examined.
		return PacketType.valueOf(data[0]) == PacketType.Follow;
    }
    
    /** ログ出力用メソッド */
    protected void printLog(String message, int logLevel)
    {
    	// Prints only when the given level exceeds 10; every call in this class uses levels 1 to
    	// 5, so as set none of them is printed.
    	if (logLevel > BaseLightBike2Activity.logLevel) Log.i("PNetHelper", message);
    }
	
	//---------------------------------------
	// Override for GarbevanEventListener.
	
	@Override
	public void onUserSwitched(User user)
	{
	}
	
	@Override
	public void onSuspendedPurchaseFinished(String productId)
	{
	}
	
	@Override
	public void onUserDidLoginWithDataSynced()
	{
	}
	
	@Override
	public void onUserUpdated()
	{
	}

	@Override
	public void onDashboardAppeared()
	{
		// Keeps isDashboardDisplaying in step with the service's own dashboard events.
		this.isDashboardDisplaying = true;
	}
	
	@Override
	public void onDashboardDisappeared()
	{
		this.isDashboardDisplaying = false;
	}
	
	@Override
	public void onUserDidFailToLogin(GarbevanError error)
	{
	}

	/**
	 * The login reaches the game as a 9-byte LogIn notice in the receive queue, with 0 in the peer
	 * field.
	 */
	@Override
	public void onUserDidLogin(User user)
	{
		/*-----------------------
		 * ログイン後処理
		 *-----------------------*/
		
		// ログインの通知をUnityに送信
		addPacket(PacketType.LogIn, 0);
	}
	
	
	//---------------------------------------
	// Override for UnityPlayerActivity.
	
    @Override
    public void onStart()
    {
    	// Calls super first, then forwards the lifecycle event to the Garbevan observer. The other
    	// lifecycle overrides follow the same order.
    	super.onStart();
        GarbevanGameActivityObserver.onStart(this);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
        GarbevanGameActivityObserver.onResume(this);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
        GarbevanGameActivityObserver.onPause(this);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        GarbevanGameActivityObserver.onStop(this);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        // The BGM player is released before the observer hears of the destroy; stopBgm does
        // nothing when no track exists.
        stopBgm();
        GarbevanGameActivityObserver.onDestroy(this);
    }
    
    @Override
    public void onRestart()
    {
    	super.onRestart();
        GarbevanGameActivityObserver.onRestart(this);
    }
}
