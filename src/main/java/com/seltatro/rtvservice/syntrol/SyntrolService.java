/*
 * Bridges three parties for a game console: connected controller clients (SyntrolClient, reached
 * through a static socket agent), the running game process (an IRTVGame handed over through the
 * IRTVService binder), and a game-package UI (the IGamePackages binder plus its listener).
 * onCreate loads or creates a persisted UUID and starts storage monitoring, the notifiers, the
 * screen hardware controller and an ActionHandler. onStartCommand then either boots the agent or
 * queues the intent for that handler. Client events are forwarded to the game stored in games
 * under CacheManager's current path; a RemoteException drops that game entry, and a failed
 * listener call sets gamesListener to null so later calls skip it. The callbacks share clients
 * keyed by uuid, gameClients mapping uuid to slot index, pendingJoinClients and gameSession. After
 * state changes, syncToAll pushes the new state to every client.
 */
package com.seltatro.rtvservice.syntrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.android.app.BaseService;
import com.seltatro.android.service.BaseHandler;
import com.seltatro.rtvgame.IRTVGame;
import com.seltatro.rtvgame.IRTVGame2;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvgame.screenshot.IScreenshot;
import com.seltatro.rtvservice.BroadcastSender;
import com.seltatro.rtvservice.RuulaiTVApi;
import com.seltatro.rtvservice.ServiceInitializer;
import com.seltatro.rtvservice.cache.CacheDisk;
import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.game.GamePackage;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.syntrol.socket.SocketManager;
import com.seltatro.rtvservice.ui.UserInteractionConnection;
import com.seltatro.rtvservice.ui.overlay.model.HardwareData;
import com.seltatro.rtvservice.ui.overlay.model.VisibilityData;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.Util;
import com.seltatro.utils.storage.StorageListener;
import com.seltatro.utils.storage.StorageMonitor;
import com.seltatro.utils.storage.StorageVolume;
import com.seltatro.utils.logger.Logger;
import com.seltatro.utils.notification.DownloadNotifier;
import com.seltatro.utils.notification.NoticeMessage;
import com.seltatro.utils.notification.NoticeNotifier;
import com.seltatro.utils.notification.NotificationMessage;
import com.seltatro.utils.notification.NotifierRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyntrolService extends BaseService {

    private static final String TAG = SyntrolService.class.getSimpleName();
    private static final String UUID_KEY = "ruulaitv_uuid";
    
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
     * onLeave and sloton call popUserInfo through it and rely on it being set.
     */
    private static SyntrolService instance = null;
    /**
     * Static, so a single agent outlives any one service instance until onDestroy closes it.
     * startAgent creates it, enableBluetooth forwards to it, and getConnectionParams reads its
     * info.
     */
    private static SyntrolAgent agent = null;

    /**
     * Loaded from or first written to preferences in onCreate. update later sends it to
     * DownloadService inside the intent's data URI.
     */
    private String uuid;
    /**
     * Queue for every start intent other than ACTION_BOOT. It is created at the end of onCreate
     * and exited and nulled in onDestroy.
     */
    private ActionHandler handler;
    /**
     * Created once in onCreate and stopped in onDestroy. Its mount and unmount callbacks keep
     * CacheManager's disk list in step with the storage volumes.
     */
    private StorageMonitor storageMonitor;
    /**
     * Set by IGamePackagesStub.init and nulled on unbind of IGamePackages or on any
     * RemoteException from it. Every use therefore checks it for null first.
     */
    private IGamePackagesListener gamesListener;
    /**
     * Created and registered in onCreate, and replaced by pop whenever a message fails to send.
     * Every popup is dropped while this is null.
     */
    private NoticeNotifier noticeNotifier;
    private DownloadNotifier downloadNotifier;
    /**
     * Registers the hardware tags "boardimage" and, while a game runs, "touch". Their visibility
     * updates are sent through it.
     */
    private UserInteractionConnection screenController;

    /**
     * Keyed by client uuid. registerClient adds only absent uuids. Whether it is empty decides the
     * listener's onLeave call, whether startAgent replaces the agent, and whether ready shows the
     * boardimage hardware.
     */
    private final Map<String, SyntrolClient> clients = new HashMap<String, SyntrolClient>();
    /**
     * Clients waiting for a game. ready calls onJoin for each one and then clears the set, so a
     * client waits here only until the next game reports ready.
     */
    private final Set<SyntrolClient> pendingJoinClients = new HashSet<SyntrolClient>();
    /**
     * Maps client uuid to the slot index reported by the game through sloton. ready and finishGame
     * clear it. Its size is the playing count, and getSyncData lists it as players.
     */
    private final Map<String, Integer> gameClients = new HashMap<String, Integer>();

    /**
     * Game binders keyed by disk path. ready adds them, while finishGame and any RemoteException
     * from a forwarded call remove them.
     */
    private HashMap<String, IRTVGame> games = new HashMap<String, IRTVGame>();

    public static SyntrolService getInstance() {
        return SyntrolService.instance;
    }

    /**
     * 弹出游戏信息
     */
    public void popGameInfo(String msg, String desc, boolean success) {
        // No game image path; a failure gets the failure background.
        popGameInfo(msg, desc, null, !success);
    }
    /**
     * 弹出游戏信息
     */
    public void popGameInfo(String msg, String desc, String gamePath, boolean isFailed) {
        // Does nothing while the notifier is null, for example after onDestroy.
        if (noticeNotifier != null) {
            // The image url is BASE_URL plus the game path plus "/splash.jpg", for example path
            // "abc" gives BASE_URL + "abc/splash.jpg"; without a game path there is no image.
            NoticeMessage message =
                    noticeNotifier.createMessage(msg, desc, gamePath == null ? null
                            : SyntrolConstant.BASE_URL + gamePath + "/splash.jpg");
            // A failed notice gets the failure background asset, and any other notice gets the
            // normal one.
            if (isFailed) {
                message.setBgUrl(String.format("assets://%s", "bg_fail_notification.png"));
            } else {
                message.setBgUrl(String.format("assets://%s", "bg_notification.png"));
            }
            // pop only re-creates the notifier when sending fails; it does not resend this
            // message.
            pop(message);
        }
    }

    /**
     * Takes the username from profile.info and the avatar from the profile, falling back to the
     * client's own name and avatar when either is empty. No notice is shown when the client has no
     * profile.
     */
    public void popUserInfo(SyntrolClient syntrolClient, String msg, String desc) {
        JSONObject profile = syntrolClient.getProfile();
        if (profile != null) {
            JSONObject info = profile.optJSONObject("info");
            String userName = info.optString("username");
            String avatar = profile.optString("avatar");
            if (TextUtils.isEmpty(userName)) {
                userName = syntrolClient.getName();
            }
            if (TextUtils.isEmpty(avatar)) {
                avatar = syntrolClient.getAvatar();
            }
            // The name is prefixed with a space, for example username "Tom" and desc "left" give
            // "Tom left".
            desc = userName + " " + desc;
            popUserInfo(msg, desc, avatar);
        }
    }

    public void popUserInfo(String msg, String desc, String avatar) {
        if (noticeNotifier != null) {
            NoticeMessage message = noticeNotifier.createMessage(msg, desc, avatar);
            message.setTitleColor(0xff00eaff);
            pop(message);
        }

    }
    /**
     * A message whose send returns false is lost. Instead the notice notifier is replaced by a
     * freshly created and registered one, so later popups can go through. A failure to register is
     * only logged.
     */
    public void pop(NotificationMessage message) {
        if (!message.send()) {
            try {
                this.noticeNotifier =
                        (NoticeNotifier) NotifierRegistry.createNotifier("notice_notification");
                this.noticeNotifier.register(this.getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "注册失败");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SyntrolService.instance = this;

        // The UUID survives restarts because it is read back from the app's preferences.
        SharedPreferences prefs = Prefs.getInstance(this).getPreference();

        String uuidStr;
        // On first run a random UUID is generated and committed synchronously before it is used.
        // Later runs read the stored value, with "error" as the default value.
        if (!prefs.contains(UUID_KEY)) {
            uuidStr = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(UUID_KEY, uuidStr);
            editor.commit();
        } else {
            uuidStr = prefs.getString(UUID_KEY, "error");
        }

        Logger.d("generated uuid " + uuidStr);

        // Java assert only runs when assertions are enabled; otherwise "error" is kept as the
        // UUID.
        assert !uuidStr.equals("error") : "create service uuid failed";

        this.setUUID(uuidStr);

        // Guarded so that a second onCreate on the same instance does not create a second monitor.
        if (this.storageMonitor == null) {
            this.storageMonitor = StorageMonitor.create(this.getApplicationContext(), new StorageListener() {
                @Override
                public void onMounted(StorageVolume volume) {
                    Log.d(TAG, "onMounted:" + volume.getPath());
                    CacheManager cacheManager = CacheManager.getInstance();
                    try {
                        // The new disk is added, and a search on it starts only when none is
                        // running. The listener is attached before startSearch so results reach
                        // the package UI. A RemoteException drops the listener.
                        CacheDisk disk = cacheManager.addDisk(volume);
                        if (!cacheManager.isSearching()) {
                            if (SyntrolService.this.gamesListener != null) {
                                cacheManager.setListener(SyntrolService.this.gamesListener);
                            }
                            cacheManager.startSearch(SyntrolService.this, disk);
                        }
                    } catch (RemoteException e) {
                        Logger.e(e);
                        SyntrolService.this.gamesListener = null;
                    }
                }

                @Override
                public void onUnmounted(String path) {
                    Log.d(TAG, "onUnMounted:" + path);
                    CacheManager.getInstance().removeDisk(path);

                    // After a disk is removed the saved paths whose folder is gone are dropped, then
                    // the listener and every client get the new disk list.
                    StorageMonitor.removeMissingPaths(SyntrolService.this);

                    try {
                        if (SyntrolService.this.gamesListener != null) {
                            SyntrolService.this.gamesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                        }
                    } catch (RemoteException e) {
                        Logger.e(e);
                        SyntrolService.this.gamesListener = null;
                    }

                    syncToAll();
                }
            });
        }

        // The receiver reacts to update success or failure from the download manager and to a game
        // failing to launch; see actionReceiver for each case.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS");
        filter.addAction("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED");
        filter.addAction("com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED");
        this.registerReceiver(this.actionReceiver, filter);
        // Both notifiers are looked up in the registry by name and registered with the application
        // context. onDestroy unregisters them.
        this.noticeNotifier =
                (NoticeNotifier) NotifierRegistry.createNotifier("notice_notification");
        this.noticeNotifier.register(this.getApplicationContext());
        this.downloadNotifier =
                (DownloadNotifier) NotifierRegistry.createNotifier("download_notification");
        this.downloadNotifier.register(this.getApplicationContext());
        ServiceInitializer.initialize();
        this.screenController = new UserInteractionConnection();
        this.screenController.register(this.getApplicationContext());
        // The boardimage tag stays registered for the service's lifetime. ready shows it when
        // there are no clients, while registerClient and onUnbind hide it, and onDestroy removes
        // it.
        this.screenController.addHardware("com.seltatro.tv.screen.boardimage");
        // The handler is created last. onStartCommand queues into it without a null check, so it
        // must exist once onCreate returns.
        this.handler = new ActionHandler(this);
        this.handler.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "start service debug:false");
        if (intent != null) {
            String action = intent.getAction();
            // ACTION_BOOT is handled right here: it starts the agent and broadcasts the boot
            // action. Every other intent is cloned and queued, so the queued copy does not depend
            // on the caller's intent object.
            if ("com.seltatro.rtvservice.syntrol.ACTION_BOOT".equals(action)) {
                this.startAgent();
                BroadcastSender.broadcast(this, "com.seltatro.ruulaitv.ACTION_SELTATRO_BOOT");
            } else {
                this.handler.add((Intent) intent.clone());
            }
        }
        // The received flags are replaced by START_REDELIVER_INTENT before being handed to the
        // base class, whose result is returned.
        return super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destory service");
        // Cleared first so getInstance stops returning a service that is shutting down.
        SyntrolService.instance = null;
        if (this.handler != null) {
            this.handler.exit();
            this.handler = null;
        }

        // Closing the static agent here means the next startAgent creates a new one.
        if (agent != null) {
            agent.close();
            agent = null;
        }

        if (this.noticeNotifier != null) {
            this.noticeNotifier.unregister(this.getApplicationContext());
            this.noticeNotifier = null;
        }

        if (this.downloadNotifier != null) {
            this.downloadNotifier.unregister(this.getApplicationContext());
            this.downloadNotifier = null;
        }

        if (this.screenController != null) {
            this.screenController.removeHardware("com.seltatro.tv.screen.boardimage");
            this.screenController.unregister(this.getApplicationContext());
            this.screenController = null;
        }

        if (this.storageMonitor != null) {
            this.storageMonitor.stop();
            this.storageMonitor = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "bind service");
        Logger.d("bind service");
        if (intent != null){
            String action = intent.getAction();
            if (IRTVService.class.getName().equals(action)){
                return this.rtvStub;
            }
            if (IGamePackages.class.getName().equals(action)){
                return this.gamePackagesStub;
            }
        }
        return null;
    }
    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "rebind service");
        super.onRebind(intent);
        Logger.d("rebind service");
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "unbind service");
        Logger.d("unbind service");
        if (intent != null){
            String action = intent.getAction();
            if (IGamePackages.class.getName().equals(action)){
                this.gamesListener = null;
            }else if (IRTVService.class.getName().equals(action)){
                // When the game side unbinds, each game is probed with playerCount; a call that
                // throws means the game process is gone, so that game is finished.
                // A copy, as finishGame removes the game from games.
                Set<String> gameKeys = new HashSet<String>(games.keySet());
                for (String gamePath : gameKeys) {
                    IRTVGame rtvGame = games.get(gamePath);
                    try {
                        int count = rtvGame.playerCount();
                        Log.d(TAG, "剩余人数:" + count);
                    } catch (Exception e) {
                        this.finishGame(gamePath);
                    }
                }
            }
        }
        
        // On every unbind, of either interface, the boardimage hardware is hidden.
        if (this.screenController != null){
            this.screenController.updateHardware("com.seltatro.tv.screen.boardimage", new VisibilityData(false));
        }
        return true;
    }
    @Override
    public void onLowMemory() {
        Log.d(TAG, "service on lowMemory");
        super.onLowMemory();
    }

    /**
     * Forwards the params to the package UI's listener. A RemoteException drops the listener.
     */
    public void onReset(String params) {
        Log.i(TAG, "onReset");
        if (SyntrolService.this.gamesListener != null) {
            try {
                SyntrolService.this.gamesListener.onReset(params);
            } catch (RemoteException e) {
                SyntrolService.this.gamesListener = null;
                Logger.e("SyntrolService onReset error", e);
            }
        }
    }
    /**
     * Returns the live map itself, so callers see and change the service's own client set.
     */
    public Map<String, SyntrolClient> getClients() {
        return this.clients;
    }

    public int getPlayingClientCount() {
        return this.gameClients.size();
    }
    public int getPendingJoinCount() {
        return this.pendingJoinClients.size();
    }
    public String getCurrentGame() {
        return CacheManager.getInstance().getCurrentPath();
    }

    public String getUUID() {
        return this.uuid;
    }

    public void setUUID(String uuidStr) {
        this.uuid = uuidStr;

    }

    /**
     * Gives an array with zero or one element, the agent's info. Any exception while reading it
     * leaves the array empty, and init reads element 0 only when present.
     */
    public JSONArray getConnectionParams() {
        JSONArray params = new JSONArray();
        try {
            if (SyntrolService.agent != null) {
                params.put(SyntrolService.agent.getInfo());
            }
        } catch (Exception e) {
        }
        return params;
    }
    /**
     * Builds
     * {"running":{"disk","game","players":[{"index","uuid","profile"}],"maxplayers"},"disks":[...]}.
     * "running" appears only when the current path is non-empty and a current disk exists.
     * "maxplayers" appears only when a game is registered for that path.
     */
    public JSONObject getSyncData() {
        JSONObject info = new JSONObject();

        String currentGamePath = CacheManager.getInstance().getCurrentPath();
        IRTVGame rtvGame = this.games.get(currentGamePath);
        if (!TextUtils.isEmpty(currentGamePath) && CacheManager.getInstance().getCurrentDisk() != null) {
            try {
                JSONObject running = new JSONObject();

                running.put("disk", CacheManager.getInstance().getCurrentDisk().getDiskId());
                running.put("game", currentGamePath);
                try {
                    JSONArray players = new JSONArray();

                    // Any exception while building the list leaves "players" out, but "disk",
                    // "game" and "maxplayers" are still sent. For example, one client in slot 0
                    // gives players [{"index":0,"uuid":...,"profile":...}].
                    Set<String> keys = this.gameClients.keySet();
                    for (String uuidStr : keys) {
                        SyntrolClient syntrolClient = this.clients.get(uuidStr);

                        JSONObject player = new JSONObject();
                        player.put("index", this.gameClients.get(uuidStr));
                        player.put("uuid", syntrolClient.getUuid());
                        player.put("profile", syntrolClient.getProfile());
                        players.put(player);
                    }
                    running.put("players", players);
                } catch (Exception e) {
                    Logger.e("set player error", e);
                }

                if (rtvGame != null) {
                    try {
                        // The limit is raised to at least 1, so 0 or -1 gives 1. If the game does
                        // not answer, 1 is sent and the game entry is dropped.
                        int limit = rtvGame.playerLimit();
                        running.put("maxplayers", Math.max(1, limit));
                    } catch (RemoteException e1) {
                        running.put("maxplayers", 1);
                        games.remove(currentGamePath);
                    }
                }
                info.put("running", running);
            } catch (JSONException e) {
                Log.e(TAG, "set current game error", e);
            }
        }

        try {
            // Disk listing is in its own try, so a failure here still returns the running section.
            info.put("disks", CacheManager.getInstance().toJsonArray(1));
        } catch (Exception e) {
            Log.e(TAG, "games package error", e);
        }

        return info;
    }
    /**
     * Resumes the queued actions first, then broadcasts the ready action.
     */
    public void onResumeSyntrolHandler() {
        this.handler.resume();
        BroadcastSender.broadcast(this, "com.seltatro.ruulaitv.ACTION_SELTATRO_READY");
    }
    /**
     * Returns true only for a uuid not yet present. A duplicate uuid changes nothing, shows no
     * notice and returns false. A new client gets a notice, hides the boardimage hardware and
     * triggers the listener's onJoin.
     */
    public boolean registerClient(SyntrolClient syntrolClient) {
        Log.d(TAG, "register client " + syntrolClient.getUuid());

        boolean ret = false;
        if (!this.clients.containsKey(syntrolClient.getUuid())) {
            popUserInfo(syntrolClient, "连接成功", "刚刚连接上了设备!");
            this.clients.put(syntrolClient.getUuid(), syntrolClient);

            if (this.screenController != null)
                this.screenController.updateHardware("com.seltatro.tv.screen.boardimage", new VisibilityData(false));
            if (this.gamesListener != null) {
                try {
                    this.gamesListener.onJoin();
                } catch (RemoteException e) {
                    Logger.e(e);
                    this.gamesListener = null;
                }
            }
            ret = true;
        }
        return ret;
    }
    /**
     * The disconnect notice is shown and removal by uuid happens even when the uuid was not
     * registered. The listener's onLeave fires only when the last client is gone.
     */
    public void unregisterClient(SyntrolClient syntrolClient) {
        Log.d(TAG, "unregister client " + syntrolClient.getUuid());
        popUserInfo(syntrolClient, "断开连接", "刚刚断开了设备!");
        this.clients.remove(syntrolClient.getUuid());

        if (this.clients.isEmpty() && this.gamesListener != null) {
            try {
                this.gamesListener.onLeave();
            } catch (RemoteException e) {
                Logger.e(e);
                this.gamesListener = null;
            }
        }
    }
    public SyntrolClient findClient(String uuid) {
        return this.clients.get(uuid);
    }
    public void registerHardware(String hardwareTag) {
        if (this.screenController != null)
            this.screenController.addHardware(hardwareTag);
    }

    /**
     * Stored until the next ready call joins it into that game.
     */
    public void pendingForJoin(SyntrolClient client) {
        this.pendingJoinClients.add(client);
        Log.d(TAG, "pending for join client :" + client);
    }

    /**
     * Looks up the game under the current path. The session's enter is recorded before the game is
     * asked. Returns true only when the game accepts the join, and false when no game is
     * registered or the game throws.
     */
    boolean onJoin(SyntrolClient syntrolClient) {
        Log.d(TAG, "onJoin");
        String currentGamePath = CacheManager.getInstance().getCurrentPath();
        IRTVGame rtvGame = this.games.get(currentGamePath);
        Logger.d("ask join " + rtvGame + " client id:" + syntrolClient.getUuid());
        if (rtvGame != null) {
            try {
                if (this.gameSession != null) this.gameSession.enter(syntrolClient.getUuid());
                if (rtvGame.onJoin(syntrolClient.getUuid())) {
                    return true;
                }
            } catch (RemoteException e) {
                Logger.e("join client error: " + syntrolClient.getUuid(), e);
                this.games.remove(currentGamePath);
            }
        }
        return false;
    }
    /**
     * Tells the current game the client left. Only a client that held a slot is removed from
     * gameClients and gets the "left game" notice. The session's leave runs even after a
     * RemoteException, and syncToAll runs even when no game is registered.
     */
    void onLeave(SyntrolClient syntrolClient) {
        Log.d(TAG, "onLeave");
        Logger.d("on leave games " + CacheManager.getInstance().getCurrentPath());
        String currentGamePath = CacheManager.getInstance().getCurrentPath();
        IRTVGame rtvGame = this.games.get(currentGamePath);
        if (rtvGame != null) {
            try {
                rtvGame.onLeave(syntrolClient.getUuid());
                Set<String> keySet = this.gameClients.keySet();
                String removeKey = null;
                for (String key : keySet) {
                    if (key.equals(syntrolClient.getUuid())) {
                        removeKey = key;
                        break;
                    }
                }
                if (!TextUtils.isEmpty(removeKey)) {
                    this.gameClients.remove(removeKey);
                    SyntrolService.getInstance()
                                  .popUserInfo(syntrolClient, "玩家离开游戏", "刚刚离开了游戏！");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "leave client error: " + syntrolClient.getUuid(), e);
                this.games.remove(currentGamePath);
            }
            if (this.gameSession != null) this.gameSession.leave(syntrolClient.getUuid());
        }
        this.syncToAll();
    }
    /**
     * Returns the controller's answer for the tag, or null when no controller exists.
     */
    HardwareData onTouchEvent(String hardwareTag, HardwareData data) {
        return this.screenController != null ? this.screenController.updateHardware(hardwareTag,data) : null;
    }

    /**
     * Requires the game binder to also be an IRTVGame2; any other binder makes the cast throw,
     * which the outer catch logs. The callback writes the received bytes as they are to a fixed
     * file on external storage, replacing the previous shot each time.
     */
    void onScreenshot(SyntrolClient syntrolClient) {
        String currentGamePath = CacheManager.getInstance().getCurrentPath();
        IRTVGame rtvGame = this.games.get(currentGamePath);
        if (rtvGame != null) {
            try {
                ((IRTVGame2) rtvGame).screenshot(new IScreenshot.Stub() {
                    @Override
                    public void onScreenshot(int width, int height, int stride, byte[] data)
                                                                                            throws RemoteException {
                        FileOutputStream fos = null;
                        try {
                            fos =
                                    new FileOutputStream(Environment.getExternalStorageDirectory()
                                            + "/screenshoot.png");
                            fos.write(data);
                            fos.close();
                        } catch (Exception e) {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
            }
        }
    }

    /**
     * Forwards the key event to the current game under the client's uuid. A RemoteException drops
     * the game entry.
     */
    void onKey(SyntrolClient syntrolClient, String tn, String name) {
        String currentGamePath = CacheManager.getInstance().getCurrentPath();
        IRTVGame rtvGame = this.games.get(currentGamePath);
        if (rtvGame != null) {
            try {
                rtvGame.onKey(syntrolClient.getUuid(), tn, name);
            } catch (RemoteException e) {
                Log.e(TAG, "join client error: " + syntrolClient.getUuid(), e);
                this.games.remove(currentGamePath);
            }
        }
    }

    /**
     * Forwards the authentication result to the current game. A failing game is dropped from
     * games.
     */
    void onAuth(SyntrolClient syntrolClient, int resultCode, String message) {
        Log.d(TAG, "onAuth");
        String currentGamePath = CacheManager.getInstance().getCurrentPath();
        IRTVGame rtvGame = this.games.get(currentGamePath);
        if (rtvGame != null) {
            try {
                rtvGame.onAuthenticated(syntrolClient.getUuid(), resultCode, message);
            } catch (RemoteException e) {
                Log.e(TAG, "auth error: " + syntrolClient.getUuid(), e);
                this.games.remove(currentGamePath);
            }
        }
    }
    /**
     * Forwards the purchase result to the current game. A failing game is dropped from games.
     */
    void onPurchase(SyntrolClient syntrolClient, String tn, String name) {
        String currentGamePath = CacheManager.getInstance().getCurrentPath();
        IRTVGame rtvGame = this.games.get(currentGamePath);
        if (rtvGame != null) {
            try {
                Logger.d("on purchase");
                rtvGame.onPurchased(syntrolClient.getUuid(), tn, name);
            } catch (RemoteException e) {
                Log.e(TAG, "purchase error: " + syntrolClient.getUuid(), e);
                this.games.remove(currentGamePath);
            }
        }
    }
    /**
     * Uses the given path rather than the current one. When no game is registered for it,
     * finishGame runs at once; otherwise the game is told and handles the close itself.
     */
    void onClose(SyntrolClient syntrolClient, String gamePath) {
        Log.d(TAG, "onClose");
        IRTVGame rtvGame = this.games.get(gamePath);
        if (rtvGame != null) {
            try {
                rtvGame.onClose(syntrolClient.getUuid());
            } catch (RemoteException e) {
                Log.e(TAG, "close client error: " + syntrolClient.getUuid(), e);
                this.games.remove(gamePath);
            }
        } else {
            this.finishGame(gamePath);
        }
    }
    /**
     * Starts DownloadService with the files directory as target. The data URI carries the service
     * UUID, for example uuid "u1" gives "rtv-service:u1".
     */
    public void update(String gamePath, String url) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.seltatro.rtvservice.manager.ACTION_UPDATE");
        intent.putExtra("path", this.getFilesDir().getAbsolutePath());
        // The extra is a query string, for example path "g1" and url "u" give "info=g1&url=u".
        intent.putExtra("extra", String.format("info=%s&url=%s", gamePath, url));
        intent.setData(Uri.fromParts("rtv-service", this.getUUID(), null));
        this.startService(intent);

    }

    /**
     * An agent is kept only while clients are connected. With none, the old agent is closed and a
     * new one started, so a boot gives an idle agent a fresh start.
     */
    public void startAgent() {
        if (this.clients.isEmpty() && SyntrolService.agent != null) {
            agent.close();
            agent = null;
        }
        if (SyntrolService.agent == null) {
            Log.d(TAG, "startAgent: new NioSyntrolAgent");
            SyntrolService.agent = new SocketManager(this);
            agent.start();
        }

        // Unless a search is running, the disk list is rebuilt from the current volumes before
        // searching. The rebuild clears first, so volumes that are gone do not stay listed.
        if (!CacheManager.getInstance().isSearching()) {
            List<StorageVolume> volumes = StorageMonitor.listVolumes(this);
            String[] paths = new String[volumes.size()];
            
            CacheManager cacheManager = CacheManager.getInstance();
            cacheManager.clearDisks();
            for (int i = 0; i < volumes.size(); i++) {
                cacheManager.addDisk(volumes.get(i));
                paths[i] = volumes.get(i).getPath();
                Log.d(TAG, "[" + i + "]path:" + volumes.get(i).getPath() + " type:"
                        + volumes.get(i).getType());                
            }

            try {
                cacheManager.search(this);
            } catch (RemoteException e) {
                this.gamesListener = null;
                Log.d(TAG, "remote error", e);
                return;
            }
        }
    }

    /**
     * Does nothing until startAgent has created the agent.
     */
    public void enableBluetooth() {
        if (SyntrolService.agent != null){
            SyntrolService.agent.enableBluetooth();
        }
    }
    /**
     * Synchronized because it is reached from binder calls, the receiver and onUnbind. A null or
     * empty path is ignored. The order is: analytics event, session finish, game removal, notice,
     * cache removal, slot clearing, then each client's leaveGame before the final sync.
     */
    synchronized void finishGame(String gamePath) {
        if (!TextUtils.isEmpty(gamePath)) {
            RuulaiTVApi.event("game_end", gamePath);
            RuulaiTVApi.flush();
            if (this.gameSession != null) {
                this.gameSession.finish();
                this.gameSession = null;
            }
            this.games.remove(gamePath);
            this.popGameInfo("关闭游戏", "游戏即将关闭", gamePath, false);
            CacheManager.getInstance().removeGame(gamePath);

            this.gameClients.clear();
            for (SyntrolClient client : this.clients.values()) {
                client.leaveGame();
            }

            this.syncToAll();

        }
    }

    /**
     * Binder used by the game-package UI. Each call reads or changes CacheManager's disk and game
     * state.
     */
    private final class IGamePackagesStub extends IGamePackages.Stub {
        @Override
        public void init(IGamePackagesListener listener) throws RemoteException {
            Log.i(TAG, "init");
            // Stores the listener and hands it to CacheManager. If clients are already connected,
            // the listener gets onJoin at once.
            SyntrolService.this.gamesListener = listener;
            CacheManager.getInstance().setListener(SyntrolService.this.gamesListener);
            if (!SyntrolService.this.clients.isEmpty()) {
                SyntrolService.this.gamesListener.onJoin();
            }
            // onReset runs on a separate thread, so it may reach the listener before or after the
            // onUpdateSearch below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONArray params = getConnectionParams();
                    JSONObject param = params.optJSONObject(0);
                    if (param != null) {
                        onReset(param.toString());
                    }
                }
            }).start();
            if (SyntrolService.this.gamesListener != null) {
                try {
                    SyntrolService.this.gamesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                } catch (RemoteException e) {
                    Logger.e(e);
                    SyntrolService.this.gamesListener = null;
                }
            }
        }
        @Override
        public boolean installOffline(String file, String packageInfo) {
            Log.d(TAG, "installoffline");
            try {
                File packageFile = new File(file);
                // The package is unzipped into RLDATA on the fallback disk and the zip is deleted.
                // The game is then added as INSTALLING, listed in that RLDATA's meta.data and removed
                // from the other disks' lists; it returns false on any failure.
                Util.unzip(packageFile,
                        CacheManager.getInstance()
                                    .getFallbackDisk()
                                    .getDiskInfo()
                                    .getPath() + "/RLDATA");
                // The zip is already gone when the package info is parsed. A JSONException below
                // therefore returns false with the files unpacked and no game entry added.
                Util.deleteFile(packageFile);
                try {
                    JSONObject json = new JSONObject(packageInfo);
                    GamePackage pkg =
                            CacheManager.getInstance()
                                        .getFallbackDisk()
                                        .getGameManager()
                                        .addGame(CacheManager.getInstance()
                                                             .getFallbackDisk()
                                                             .getDiskInfo()
                                                             .getPath()
                                                + "/RLDATA", json);
                    pkg.setState(GamePackage.GameState.INSTALLING);
                    CacheManager.getInstance()
                                .getFallbackDisk()
                                .saveGame(CacheManager.getInstance()
                                                      .getFallbackDisk()
                                                      .getDiskInfo()
                                                      .getPath()
                                          + "/RLDATA", json);
                    // After the game is saved on the fallback disk, the same game id is removed
                    // from the lists of the other disks.
                    CacheManager.getInstance().deleteFromAll(pkg.getGameId());

                    syncToAll();
                    Log.d(TAG, json.toString());
                    return true;
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return false;
        }
        @Override
        public String syncData() throws RemoteException {
            JSONObject json = CacheManager.getInstance().toJson();
            return json.toString();
        }
        @Override
        public boolean isSearching() throws RemoteException {
            return CacheManager.getInstance().isSearching();
        }
        /**
         * Returns true whenever the call reaches the service at all.
         */
        @Override
        public boolean heartbeat() throws RemoteException {
            return true;
        }
    }

    private IGamePackages.Stub gamePackagesStub = new IGamePackagesStub();

    /**
     * Update success removes the game id from every disk's list, and update failure adds it back.
     * Both then push the new search JSON to the listener and sync the clients. A launch failure
     * finishes the game, then resets it in the cache. Any exception is only logged.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    if ("com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS".equals(action)) {
                        Log.d(TAG, "------update game success------");
                        String path = intent.getStringExtra("gameId");
                        CacheManager.getInstance().deleteFromAll(path);
                        if (SyntrolService.this.gamesListener != null) {
                            try {
                                SyntrolService.this.gamesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                            } catch (RemoteException e) {
                                Logger.e(e);
                                SyntrolService.this.gamesListener = null;
                            }
                        }
                        syncToAll();
                    } else if ("com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED".equals(action)) {
                        Log.d(TAG, "------update game failed------");
                        String path = intent.getStringExtra("gameId");
                        CacheManager.getInstance().addToAll(path);
                        if (SyntrolService.this.gamesListener != null) {
                            try {
                                SyntrolService.this.gamesListener.onUpdateSearch(CacheManager.getInstance().toJson().toString());
                            } catch (RemoteException e) {
                                Logger.e(e);
                                SyntrolService.this.gamesListener = null;
                            }
                        }
                        syncToAll();
                    } else if ("com.seltatro.rtvgame.ACTION_LAUNCHER_GAME_FAILED".equals(action)) {
                        String path = intent.getStringExtra("gameId");
                        SyntrolService.this.finishGame(path);
                        CacheManager.getInstance().resetGame(path);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "broadcast error", e);
            }
        }
    };

    /**
     * Binder called by the game process to report its lifecycle and per-player events. Most calls
     * act only when diskPath matches the current game.
     */
    private final IRTVService.Stub rtvStub = new IRTVService.Stub() {

        @Override
        public void ready(IRTVGame rtvGame, String diskPath) throws RemoteException {
            // A different game that is still current is finished before the new one is registered,
            // so only one game keeps clients and slots.
            String currentPath = CacheManager.getInstance().getCurrentPath();
            if (currentPath != null && !currentPath.equals(diskPath)) {
                SyntrolService.this.finishGame(currentPath);
            }
            
            // With no controller connected, the boardimage hardware is shown.
            if (clients.size()<=0) {
                if (screenController != null){
                    screenController.updateHardware("com.seltatro.tv.screen.boardimage", new VisibilityData(true));
                }
            }
            try {
                games.put(diskPath, rtvGame);

                // onJoin looks the game up under CacheManager's current path, so the pending
                // clients are joined only after the disk is selected and the game is stored.
                CacheManager.getInstance().selectDisk(null, diskPath);
                SyntrolService.this.gameClients.clear();
                for (SyntrolClient syntrolClient : SyntrolService.this.pendingJoinClients) {
                    SyntrolService.this.onJoin(syntrolClient);
                }
                SyntrolService.this.pendingJoinClients.clear();
                syncToAll();
            } catch (Exception e) {
                Log.e(TAG, "start game error", e);
            }
            // Runs even when the block above threw, so touch input, the start event and a new
            // session follow every ready call.
            SyntrolService.this.screenController.addHardware("com.seltatro.tv.screen.touch");
            RuulaiTVApi.event("game_start", diskPath);
            RuulaiTVApi.flush();
            try {
                // Replaces any previous session. A failure leaves the field as it was and is only
                // logged.
                gameSession = new RuulaiTVApi.GameSession(diskPath);
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        @Override
        public void end(String diskPath) throws RemoteException {
            Logger.d("receive end " + diskPath);
            SyntrolService.this.screenController.removeHardware("com.seltatro.tv.screen.touch");
            finishGame(diskPath);
        }

        @Override
        public void require(String diskPath, String uuid, String[] keys) throws RemoteException {
            SyntrolClient syntrolClient = SyntrolService.this.clients.get(uuid);
            if (diskPath.equals(SyntrolService.this.getCurrentGame())
                    && syntrolClient != null)
            {
                syntrolClient.requireData(keys);
            }
        }

        @Override
        public void update(String diskPath, String uuid, String key) throws RemoteException {

            SyntrolClient syntrolClient = SyntrolService.this.clients.get(uuid);
            if (diskPath.equals(SyntrolService.this.getCurrentGame())
                    && syntrolClient != null)
            {
                syntrolClient.updateData(key);
            }
        }

        @Override
        public void sloton(String diskPath, String uuid, int index) throws RemoteException {

            SyntrolClient syntrolClient = SyntrolService.this.clients.get(uuid);
            if (diskPath.equals(SyntrolService.this.getCurrentGame())
                    && syntrolClient != null)
            {
                syntrolClient.onSlotOn(index);

                if (!SyntrolService.this.gameClients.containsKey(uuid)) {
                    SyntrolService.getInstance().popUserInfo(syntrolClient, "新玩家加入游戏", "刚刚加入了游戏！");

                }else {
                    gameClients.remove(uuid);
                }
                SyntrolService.this.gameClients.put(uuid, index);
                syncToAll();
            }
        }

        @Override
        public void auth(String diskPath, String uuid, int uid) throws RemoteException {
            SyntrolClient syntrolClient = SyntrolService.this.clients.get(uuid);
            if (diskPath.equals(SyntrolService.this.getCurrentGame())
                    && syntrolClient != null)
            {
                syntrolClient.onAuth(uid);
            }
            if (SyntrolService.this.gameSession != null) {
                SyntrolService.this.gameSession.auth(uuid);
            }
        }

        @Override
        public void purchase(String diskPath, String uuid, String sn, String vi)
                                                                                throws RemoteException {
            SyntrolClient syntrolClient = SyntrolService.this.clients.get(uuid);
            Logger.d("call purchase");
            if (diskPath.equals(SyntrolService.this.getCurrentGame())
                    && syntrolClient != null)
            {
                syntrolClient.purchase(sn, vi, "001");
            }

            if (SyntrolService.this.gameSession != null) {
                SyntrolService.this.gameSession.purchase(uuid, sn);
            }
        }

        @Override
        public String reinstall(String diskPath) throws RemoteException {
            RuulaiTVApi.event("game_reinstall", diskPath);
            RuulaiTVApi.flush();
            SyntrolService.this.popGameInfo("更新游戏", "马上开始更新游戏", diskPath, false);

            CacheManager.getInstance().resetGame(diskPath);
            return "";
        }
    };

    /**
     * Created per ready call, finished and nulled by finishGame. Join, leave, auth and purchase
     * report to it only while it is non-null.
     */
    private RuulaiTVApi.GameSession gameSession = null;
    
    /**
     * Holds the service through a WeakReference, so queued actions do not keep it reachable. Each
     * action is dropped once the service is gone.
     */
    static final class ActionHandler extends BaseHandler {
        private final WeakReference<SyntrolService> service;

        public ActionHandler(SyntrolService service) {
            this.service = new WeakReference<SyntrolService>(service);
        }

        @Override
        public void process(Object msg) {
            this.handleAction((Intent) msg);
        }

        public void handleAction(Intent intent) {
            if (this.service.get() != null) {
                Log.d(TAG, "action:" + intent.getAction());
                // If hasGame is true, the launch is broadcast. Otherwise "game lose" is broadcast
                // only when the package is missing or not INSTALLED. A package found INSTALLED
                // while hasGame is false gets no broadcast.
                if ("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME".equals(intent.getAction())) {
                    String diskId = intent.getStringExtra("diskId");
                    String gameId = intent.getStringExtra("gameId");
                    if (!CacheManager.getInstance().hasGame(diskId, gameId)) {
                        GamePackage gamePackage = CacheManager.getInstance().findGameInDisk(diskId, gameId);
                        if (gamePackage == null
                                || !gamePackage.getState().equals(GamePackage.GameState.INSTALLED))
                        {
                            BroadcastSender.broadcastWithParts(this.service.get(),
                                    "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", gameId, diskId);
                        }
                    } else {
                        BroadcastSender.broadcastWithParts(this.service.get(),
                                "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", gameId, diskId);
                    }
                } else if ("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME".equals(intent.getAction())) {
                    String diskId = intent.getStringExtra("diskId");
                    String gameId = intent.getStringExtra("gameId");
                    // The install action asks the cache to scan the given disk and game again.
                    CacheManager.getInstance().rescanPath(diskId, gameId);
                } else if ("com.seltatro.rtvservice.syntrol.ACTION_ENABLE_BLUETOOTH".equals(intent.getAction())) {
                    SyntrolService service = this.service.get();
                    if (service!=null){
                        service.enableBluetooth();
                    }
                }
            }
        }
    }
    
    /** 同步数据到所有在线设备端
     */
    public void syncToAll() {
        // Iterates the live client map, so every currently registered client receives its own
        // sync.
        for (SyntrolClient client : this.clients.values()) {
            client.sync();
        }
    }
}
