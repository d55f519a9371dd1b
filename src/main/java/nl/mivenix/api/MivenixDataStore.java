/*
 * Keeps one process-wide in-memory cache of the signed-in user's session and server data, and
 * funnels every remote call through a single MivenixAPI instance. Most do methods first call
 * ensureLoggedIn, which logs in lazily through the Facebook access token, then fetch a result and
 * store it in one of the concurrent maps, where the matching get methods read it back without any
 * network work. The objects map is a shared namespace: fixed keys such as "me" or "shuffled" sit
 * next to entries keyed by user, match and reservation ids. A single static socket is created on
 * demand, and the Emitter listeners in the callbacks registry can be detached and attached again
 * as a set.
 */
package nl.mivenix.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.socket.emitter.Emitter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.mivenix.R;
import nl.mivenix.model.ChatMessages;
import nl.mivenix.model.CheersList;
import nl.mivenix.model.Establishment;
import nl.mivenix.model.LikeResponse;
import nl.mivenix.model.Match;
import nl.mivenix.model.Matches;
import nl.mivenix.model.Me;
import nl.mivenix.model.RecentMessages;
import nl.mivenix.model.Reservation;
import nl.mivenix.model.ReservationInfo;
import nl.mivenix.model.Shuffle;
import nl.mivenix.model.Shuffled;
import nl.mivenix.model.Skylink;
import nl.mivenix.model.TimeSlots;
import nl.mivenix.model.User;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONObject;

/**
 * @see MivenixAPI
 */

public class MivenixDataStore {

    // Basic objects stored in "objects":
    private static final String OBJ_INSTAGRAM_CODE      = "code";
    /**
     * The keys are fixed strings, while other entries in objects use server ids as keys, so an id
     * that equals one of these strings would overwrite the fixed entry.
     */
    private static final String OBJ_ME                  = "me";
    private static final String OBJ_SHUFFLED            = "shuffled";
    private static final String OBJ_USER                = "user";
    private static final String OBJ_MATCHES             = "matches";
    private static final String OBJ_MESSAGES            = "messages";
    private static final String OBJ_MYPROFILEPICTURE    = "myProfilePicture";
    private static final String OBJ_PROMO_BG            = "promoBG";
    private static final String OBJ_PROMO_THUMB         = "promoThumbnail";
    private static final String OBJ_SKYLINK             = "skylink";
    private static final String OBJ_CHEERSLIST          = "cheersList";
    private static final String OBJ_TIMESLOT            = "timeslot";
    private static final String OBJ_RECENTLY_SWIPED     = "justSwiped";

    /**
     * stateLiked holds 0 when the shown user is not judged, 1 when liked and 2 when disliked;
     * reqWidth and reqHeight are only stored and returned here.
     */
    private int stateLiked, reqWidth, reqHeight;
    /**
     * Starts as the generic name and is replaced with a gender-specific file name by doLogin.
     */
    private String placeHolder = "placeholder.png";
    private boolean restartApp = false;
    private Context ctx;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Activity currentActivity;
    private String oneSignalId;
    private String currentActivityName;
    private MivenixAPI mivenixAPI = new MivenixAPI();
    /**
     * Static, so the socket is shared through the class rather than the instance; getSocket and
     * closeSocket change it only under the instance lock.
     */
    private static MivenixSocket mSocket;
    private String chatWith;
    private String videoChatWith;
        
    // Basic stored objects
    private ConcurrentHashMap<String, JSONObject>   data       = new ConcurrentHashMap<String, JSONObject>();
    /**
     * Bitmap cache keyed by absolute path, and also by the current user's id, which
     * wipeMyPictureCache removes.
     */
    private ConcurrentHashMap<String, Bitmap>       pictureMap = new ConcurrentHashMap<String, Bitmap>();
    /**
     * ConcurrentHashMap rejects null keys and values, so the setters below remove the entry when
     * given null instead of storing it.
     */
    private ConcurrentHashMap<String,Object>        objects    = new ConcurrentHashMap<String, Object>();
    /**
     * LikeResponse per liked user id, written by doLike and read by getLiked.
     */
    private ConcurrentHashMap<String,LikeResponse>  matches    = new ConcurrentHashMap<String, LikeResponse>();
    /**
     * One page of chat messages per match id; a new fetch replaces the page and does not append to
     * it.
     */
    private ConcurrentHashMap<String, ChatMessages> history    = new ConcurrentHashMap<String, ChatMessages>();
    private AtomicBoolean isPromoUploading                     = new AtomicBoolean(false);
    /**
     * Registry of socket event listeners by event name, one listener per event, so registering the
     * same event again replaces the earlier listener.
     */
    private ConcurrentHashMap<String, Emitter.Listener> callbacks = new ConcurrentHashMap<String, Emitter.Listener>();
    private ConcurrentHashMap<String, Boolean> shuffleFilter = new ConcurrentHashMap<String, Boolean>();
    private ConcurrentHashMap<String, Establishment> establishments = new ConcurrentHashMap<String, Establishment>();
    private ConcurrentHashMap<String, Reservation> reservations = new ConcurrentHashMap<String, Reservation>();

    /**
     * Holder idiom: the JVM builds INSTANCE on first access to the holder class and guarantees
     * that class initialisation is thread-safe, so no lock is needed in getInstance.
     */
    private static class MivenixDataStoreHolder {
        private final static MivenixDataStore INSTANCE = new MivenixDataStore();
    }

    /**
     * Private so that getInstance is the only way to obtain the store.
     */
    private MivenixDataStore() {
    }

    public static MivenixDataStore getInstance() {
        return MivenixDataStoreHolder.INSTANCE;
    }

    public synchronized void setOneSignalRegistrationToken(String id) {
        oneSignalId = id;
    }


    public synchronized String getOneSignalRegistrationToken() {
        return oneSignalId;
    }

    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    public Context getContext() {
        return ctx;
    }

    public ConcurrentHashMap<String, Boolean> getShuffleFilter() {
        return shuffleFilter;
    }

    /**
     * Returns the url unchanged.
     */
    public String getMaybeProxy(String url) {
        return url;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setReqWidth(int width) {
        reqWidth = width;
    }

    public void setReqHeight(int height) {
        reqHeight = height;
    }

    public int getReqWidth() {
        return reqWidth;
    }

    public int getReqHeight() {
        return reqHeight;
    }

    /**
     * True only for state 1; a disliked user (state 2) gives false.
     */
    public boolean getLikedUser()
    {
        return stateLiked == 1;
    }

    public boolean getDislikedUser()
    {
        return stateLiked == 2;
    }

    /**
     * Resets to 0 before setting, so setUserLiked(false) also clears an earlier dislike: after
     * setUserDisliked(true) the state is 2, and setUserLiked(false) makes it 0.
     */
    public void setUserLiked(boolean state)
    {
        stateLiked = 0;
        if ( state ) {
            stateLiked = 1;
        }
    }

    /**
     * Same reset rule as setUserLiked: passing false clears any earlier like as well.
     */
    public void setUserDisliked(boolean state)
    {
        stateLiked = 0;
        if ( state ) {
            stateLiked = 2;
        }
    }

    /**
     * True for either judgement, liked or disliked.
     */
    public boolean getUserJudged()
    {
        return stateLiked != 0;
    }

    public void setPromoBackground(Bitmap bitmap)
    {
        if ( bitmap == null ) {
            objects.remove(OBJ_PROMO_BG);
            return;
        }

        objects.put(OBJ_PROMO_BG, bitmap);
    }

    public void setPromoThumbnail(Bitmap bitmap)
    {
        if ( bitmap == null ) {
            objects.remove(OBJ_PROMO_THUMB);
            return;
        }
        objects.put(OBJ_PROMO_THUMB, bitmap);
    }

    public void setChatWith(String id)
    {
        chatWith = id;
    }

    public String getChatWith()
    {
        return chatWith;
    }

    public void setVideoChatWith(String id)
    {
        videoChatWith = id;
    }

    public String getVideoChatWith()
    {
        return videoChatWith;
    }

    public Bitmap getPromoBackground()
    {
        return (Bitmap)objects.get(OBJ_PROMO_BG);
    }

    public Bitmap getPromoThumbnail()
    {
        return (Bitmap)objects.get(OBJ_PROMO_THUMB);
    }

    public void setInstagramCode(String value)
    {
        if ( value == null ) {
            objects.remove(OBJ_INSTAGRAM_CODE);
            return;
        }
        objects.put(OBJ_INSTAGRAM_CODE, value);
    }

    public String getInstagramCode()
    {
        return (String)objects.get(OBJ_INSTAGRAM_CODE);
    }

    /**
     * Only checks for a cached auth response; it does not check whether the token is still
     * accepted by the server.
     */
    public boolean isLoggedIn() {
        return data.containsKey("auth");
    }

    /**
     * Lazy login: any call guarded by this runs the full doLogin sequence when no auth response is
     * cached.
     */
    private void ensureLoggedIn()
            throws MivenixException {
        if ( ! isLoggedIn() ) {
            doLogin();
        }
    }

    /**
     * Not synchronized, so it may briefly disagree with a getSocket or closeSocket running on
     * another thread.
     */
    public boolean isSocketActive() {

        return mSocket != null;
    }

    /**
     * Creates the socket on first use and returns the same one until closeSocket clears the field.
     */
    synchronized public MivenixSocket getSocket() throws MivenixException {
        if ( mSocket == null ) {
            mSocket = mivenixAPI.getWebSocket();
        }
        return mSocket;
    }

    /**
     * Nulls the field even when it was already null, so the next getSocket always opens a fresh
     * socket.
     */
    synchronized public void closeSocket() {
        if ( mSocket != null ) {
            mSocket.close();
        }
        mSocket = null;
    }

    public void setRestartApp(boolean status) {
        restartApp = status;
    }

    public boolean getRestartApp() {
        return restartApp;
    }

    /**
     * Does the same work as clearDefaultsCallbacks; the registry is kept so setAllListeners can
     * restore the listeners on resume.
     */
    public void pauseSocket() {
        if ( mSocket != null ) {
            clearDefaultsCallbacks();
        }
    }

    /**
     * Takes the registered listeners off the socket and keeps the registry, so setAllListeners
     * attaches them again.
     */
    public void clearDefaultsCallbacks() {
        if ( mSocket != null ) {
            for(String event: callbacks.keySet()) {
                mSocket.get().off(event, callbacks.get(event));
            }
        }
    }

    public void registerCallback(String event, Emitter.Listener fn) {
        callbacks.put(event, fn);
    }

    /**
     * Unlike clearDefaultsCallbacks, this removes every listener for each registered event, not
     * just the registered one, and then empties the registry, so setAllListeners has nothing left
     * to attach.
     */
    public void unregisterCallbacks() {
        if ( mSocket != null) {
            for(String event: callbacks.keySet()) {
                mSocket.get().off(event);
            }
        }
        callbacks.clear();
    }

    /**
     * Does nothing while no socket exists; call it after getSocket so that the registered
     * listeners reach the live socket.
     */
    public void setAllListeners() {
        if ( mSocket != null ) {
            for(String event: callbacks.keySet()) {
                mSocket.get().on(event, callbacks.get(event));
            }
        }
    }

    /**
     * Fails with the localized not-logged-in message when the SDK has no current access token or
     * that token has no string.
     */
    private void login()
            throws MivenixException {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if ( accessToken == null ) {
            throw new MivenixException(ctx.getResources().getString(R.string.notLoggedInFB));
        }

        String token = accessToken.getToken();
        if ( token == null ) {
            throw new MivenixException(ctx.getResources().getString(R.string.notLoggedInFB));
        }

        JSONObject auth = mivenixAPI.authFacebook(token);
        // Only status 400 is treated as failure here, with the server's message as the exception
        // text; any other response is stored as the auth object.
        int status = JSONUtil.getInt("statusCode", auth);
        if ( status == 400 ) {
            String msg = JSONUtil.getString("message", auth);
            throw new MivenixException(msg);
        }
        data.put("auth", auth);
    }


    /**
     * Order matters: login stores the auth response first, so the ensureLoggedIn inside doSkylink
     * passes without looping back into doLogin, and getMe only has a value after doMe has cached
     * it.
     */
    public void doLogin()
            throws MivenixException {

        login();
        doMe();
        doSkylink();

        Me me = getMe();
        // Comparing the literal with the gender means a null gender falls into the male branch and
        // does not throw.
        if ( "f".equals(me.getGender()) ) {
            placeHolder = "placeholder_female.png";
        } else {
            placeHolder = "placeholder_male.png";
        }
    }

    public void doRegisterMyDevice(JSONObject data)
            throws MivenixException {

        ensureLoggedIn();

        mivenixAPI.registerMyDevice(data);
    }

    /**
     * Not guarded by ensureLoggedIn, unlike most calls here; the match is cached in objects under
     * its own match id.
     */
    public void doGetMatch(String match_id)
            throws MivenixException {

        Match match = mivenixAPI.doGetMatch(match_id);
        if ( match != null ) {
            objects.put(match_id, match);
        }
    }



    /**
     * The auth entry is removed last, so isLoggedIn stays true until the Facebook logout, the
     * refresh-token delete and the socket close have all run without throwing.
     */
    public void doLogout()
            throws MivenixException {
        LoginManager.getInstance().logOut();
        mivenixAPI.authDeleteRefreshToken();
        closeSocket();

        data.remove("auth");
    }

    /**
     * Clears cached content but leaves the auth response, establishments, shuffle filter and
     * socket callbacks in place, so the user stays logged in.
     */
    public void wipe() {
        objects.clear();
        matches.clear();
        history.clear();
        pictureMap.clear();
        reservations.clear();
    }

    /**
     * Drops both cached copies of the user's own picture: the one keyed by their id in pictureMap
     * and the one stored in objects.
     */
    public void wipeMyPictureCache() {
        Me me = getMe();
        pictureMap.remove(me.getId());
        objects.remove(OBJ_MYPROFILEPICTURE);
    }

    /**
     * The fetched user is cached in objects under its id and is read back through getUser.
     */
    public void doUser(String id)
            throws MivenixException {

        ensureLoggedIn();

        User user = mivenixAPI.user(id);
        if ( user != null ) {
            objects.put(id, user);
        }
    }

    /**
     * Deletes the account on the server and then runs the full logout, which also closes the
     * socket.
     */
    public void doDeleteMe()
            throws MivenixException {

        ensureLoggedIn();

        mivenixAPI.deleteMe();
        doLogout();
    }

    public void doSuspendMe()
            throws MivenixException {

        ensureLoggedIn();

        mivenixAPI.suspendMe();
    }

    /**
     * Synchronized together with the other shuffled-card methods, so a reader never sees the cards
     * halfway through being replaced; a null result keeps the previous cards.
     */
    synchronized public Shuffled doShuffle()
            throws MivenixException {

        ensureLoggedIn();

        Shuffled shuffled = mivenixAPI.shuffle();

        if ( shuffled != null ) {
            objects.put(OBJ_SHUFFLED, shuffled);
        }

        return shuffled;
    }

    public void doLike(String user_id)
            throws MivenixException {

        ensureLoggedIn();

        LikeResponse liked = mivenixAPI.like(user_id);
        // The response is stored with no null check, which relies on the API call returning a
        // response.
        matches.put(user_id, liked);
    }

    public void doDislike(String user_id)
            throws MivenixException {

        ensureLoggedIn();

        mivenixAPI.dislike(user_id);
    }

    public LikeResponse getLiked(String user_id) {
        return matches.get(user_id);
    }

    /**
     * Not guarded by ensureLoggedIn, since doLogin calls it straight after login.
     */
    public Me doMe() throws MivenixException {

        Me me = mivenixAPI.me();
        if ( me != null ) {
            objects.put(OBJ_ME, me);
        }

        return me;
    }

    public void doUpdateMe(Me me)
            throws MivenixException {

        ensureLoggedIn();

        if ( me == null ) {
            throw new MivenixException("Geen gegevens ontvangen");
        }

        mivenixAPI.me(me);
        // Clears every cached object and picture before doMe fetches the profile again, so
        // shuffled cards, skylink, matches and messages must all be fetched again afterwards.
        objects.clear();
        pictureMap.clear();
        doMe();
    }

    public void doDeleteVideo ()
            throws MivenixException {

        mivenixAPI.doDeleteVideo();
    }

    public void doDeleteImage(String hash)
            throws MivenixException {

        mivenixAPI.doDeleteImage(hash);
    }

    /**
     * Sends the cached profile as returned by getMe, so the image order must be set on that object
     * before this is called.
     */
    public void doArrangeImages()
        throws MivenixException {

        Me me = getMe();

        mivenixAPI.doArrangeImage(me);
    }

    public boolean isUploadCompleted(String uuid)
            throws MivenixException {
        return mivenixAPI.isUploadCompleted(uuid);
    }

    /**
     * Returns the string from the API call, which isUploadCompleted then takes as a uuid.
     */
    public String doUploadProfilePicture(Bitmap bitmap)
            throws MivenixException {

        return mivenixAPI.doUploadProfilePicture(bitmap);
    }

    public String doUploadPromoVideo(String source)
            throws MivenixException {

        return mivenixAPI.doUploadPromoVideo(source);
    }

    public void doMatches()
            throws MivenixException {
        ensureLoggedIn();

        Matches matches = mivenixAPI.matches();
        // Stored with no null check, like doLike.
        objects.put(OBJ_MATCHES, matches);
    }

    /**
     * Replaces the cached page for this match with the page at the given offset.
     */
    public void doMatchesChatHistory(String matchId, int offset)
            throws MivenixException {
        ensureLoggedIn();
        ChatMessages result = mivenixAPI.getMatchesChatHistory(matchId, offset);
        if ( result != null ) {
            history.put(matchId,result);
        }

    }

    public void doConnectInstagram(String code, String redirect_url)
            throws MivenixException {

        ensureLoggedIn();

        mivenixAPI.connectInstagram(code, redirect_url);
    }

    public void doGetInstagramPhotos(User user)
            throws MivenixException {

        ensureLoggedIn();

        user.setInstagramImages( mivenixAPI.getInstagramPhotos(user.getId(),user.getInstagramUsername()) );
    }

    public void doGetInstagramPhotos(Me me)
            throws MivenixException {

        ensureLoggedIn();

        me.setInstagramImages( mivenixAPI.getInstagramPhotos(me.getId(),me.getInstagramUsername()) );
    }


    public void doDisconnectInstagram()
            throws MivenixException {

        ensureLoggedIn();

        mivenixAPI.disconnectInstagram();
    }

    /**
     * Unlike the no-argument variant, this caches the page, and a null result removes any stale
     * cached page.
     */
    public void doGetMessages(int offset)
            throws MivenixException {

        ensureLoggedIn();

        RecentMessages recentMessages = mivenixAPI.doGetMessages(offset);
        if ( recentMessages == null ) {
            objects.remove(OBJ_MESSAGES);
        } else {
            objects.put(OBJ_MESSAGES, recentMessages);
        }
    }


    /**
     * Always asks for offset 0 and returns the result without caching it.
     */
    public RecentMessages doGetMessages()
            throws MivenixException {
        ensureLoggedIn();

        return mivenixAPI.doGetMessages(0);
    }

    public void doReportUser(String user_id, String action, String commentary)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doReportUser(user_id, action, commentary);
    }

    public void doDeleteMatch(String match_id)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doDeleteMatch(match_id);
    }

    public void doVideoChat(String match_id)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doVideoChat(match_id);
    }

    public void doPutLocation(double lng, double lat)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doPutLocation(lng, lat);
    }

    public void doPutNotifications(boolean allowMessages, boolean allowMatches)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doPutNotifications(allowMessages, allowMatches);
    }
    public void doSendMessage(String matchId, String message)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doSendMessage(matchId, message);
    }

    public void doVideoAccept(String id)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doVideoAccept(id);
    }

    public void doVideoHangup(String matchId, String reason)
            throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doVideoHangup(matchId, reason);
    }

    /**
     * A null result removes the cached skylink, so getSkylink never returns stale data after a
     * failed fetch.
     */
    public void doSkylink()
            throws MivenixException {
        ensureLoggedIn();
        Skylink skylink = mivenixAPI.doGetSkyLink();
        if ( skylink == null ) {
            objects.remove(OBJ_SKYLINK);
        } else {
            objects.put(OBJ_SKYLINK, skylink);
        }
    }

    /**
     * Caches only the latest page requested; a null result removes the cached list.
     */
    public void doCheersList(int offset)
            throws MivenixException {
        ensureLoggedIn();
        CheersList cheersList = mivenixAPI.doGetCheers(offset);
        if ( cheersList == null ) {
            objects.remove(OBJ_CHEERSLIST);
        } else {
            objects.put(OBJ_CHEERSLIST, cheersList);
        }
    }

    public CheersList getCheersList() {
        return (CheersList) objects.get(OBJ_CHEERSLIST);
    }

    /**
     * Cached per account id; a null result leaves any earlier establishment in place.
     */
    public void doCheersEstablishment(String accountId)
            throws MivenixException {
        ensureLoggedIn();
        Establishment establishment = mivenixAPI.doGetCheers(accountId);
        if ( establishment != null ) {
            establishments.put(accountId, establishment);
        }
    }

    public Establishment getEstablishment(String accountId) {
        return establishments.get(accountId);
    }

    /**
     * Keyed by the id in the returned reservation, not by any of the arguments, so callers look it
     * up afterwards through that id.
     */
    public void doCheersReservation(String accountId, String productId, String timeslotId, String matchId)
            throws MivenixException {
        ensureLoggedIn();
        Reservation reservation = mivenixAPI.doCheersReservation(accountId, productId, timeslotId, matchId);
        if ( reservation != null ) {
            reservations.put(reservation.getId(), reservation);
        }
    }

    public Reservation getReservation(String reservationId) {
        return reservations.get(reservationId);
    }

    /**
     * Replaces the cached reservation with the server's updated copy, keyed again by the returned
     * id.
     */
    public void doUpdateReservation(String accountId, String reservationId, String event)
            throws MivenixException {
        ensureLoggedIn();
        Reservation reservation = mivenixAPI.doUpdateReservation(accountId, reservationId, event);
        if (reservation != null) {
            reservations.put(reservation.getId(), reservation);
        }
    }

    /**
     * Cached in objects under the reservation id; voidReservationInfo removes that entry.
     */
    public void doReservationInfo(String reservationId) throws MivenixException {
        ensureLoggedIn();
        ReservationInfo info = mivenixAPI.doReservationInfo(reservationId);
        if ( info != null ) {
            objects.put(reservationId, info);
        }

    }

    public ReservationInfo getReservationInfo(String reservationId) {
        return (ReservationInfo) objects.get(reservationId);
    }

    public void voidReservationInfo(String reservationId) {
        objects.remove(reservationId);
    }

    public void doCheersReview(String accountId, String reservationId, int stars, String feedback) throws MivenixException {
        ensureLoggedIn();
        mivenixAPI.doCheersReview(accountId, reservationId, stars, feedback);
    }

    public void setTimeslots(TimeSlots ts) {
        if ( ts == null ) {
            objects.remove(OBJ_TIMESLOT);
            return;
        }
        objects.put(OBJ_TIMESLOT, ts);
    }

    public TimeSlots getTimeslots() {
        return (TimeSlots)objects.get(OBJ_TIMESLOT);
    }

    public Skylink getSkylink() {
        return (Skylink)objects.get(OBJ_SKYLINK);
    }

    /**
     * Returns null when no cards are cached or when seq is not below the count; for example with 3
     * cards, seq 3 gives null and seq 2 gives the last card.
     */
    synchronized public Shuffle getShuffledCard(int seq) {
        Shuffle shuffle = null;
        Shuffled shuffled = (Shuffled)objects.get(OBJ_SHUFFLED);
        if (shuffled != null && shuffled.getShuffleCount() > seq) {
            shuffle = shuffled.get(seq);
        }

        return shuffle;
    }

    synchronized public void removeShuffledCards() {
        objects.remove(OBJ_SHUFFLED);
    }

    synchronized public Shuffled getShuffledCards() {
        return (Shuffled)objects.get(OBJ_SHUFFLED);
    }

    public Me getMe() {
        return (Me)objects.get(OBJ_ME);
    }

    public void setMyPicture(Bitmap bitmap)
    {
        if ( bitmap == null ) {
            objects.remove(OBJ_MYPROFILEPICTURE);
            return;
        }
        objects.put(OBJ_MYPROFILEPICTURE, bitmap);
    }

    public Match getMatch(String match_id) {
        return (Match)objects.get(match_id);
    }

    public Bitmap getMyPicture()
    {
        return (Bitmap)objects.get(OBJ_MYPROFILEPICTURE);
    }

    public void setPicture(String absPath, Bitmap bitmap)
    {
        if ( bitmap == null ) {
            pictureMap.remove(absPath);
            return;
        }
        pictureMap.put(absPath, bitmap);
    }

    public Bitmap getPicture(String absPath)
    {
        return pictureMap.get(absPath);
    }

    /**
     * Stored under its own literal key "my_promo" rather than one of the constants above.
     */
    public void setPromoCandidate(String absPath)
    {
        if ( absPath == null ) {
            objects.remove("my_promo");
            return;
        }
        objects.put("my_promo", absPath);
    }

    public String getPromoCandidate()
    {
        return (String)objects.get("my_promo");
    }


    /**
     * The null check comes first because ConcurrentHashMap.get throws on a null key.
     */
    public User getUser(String user_id)
    {
        if ( user_id == null ) {
            return null;
        }
        return (User)objects.get(user_id);
    }

    public ChatMessages getChatHistory(String matchId) {
        return history.get(matchId);
    }

    public Matches getMatches() {
        return (Matches)objects.get(OBJ_MATCHES);
    }

    public RecentMessages getMessages() {
        return (RecentMessages)objects.get(OBJ_MESSAGES);
    }

    /**
     * Atomic flag, so it can be set and read from different threads without the instance lock.
     */
    public boolean isPromoUploading() {
        return isPromoUploading.get();
    }

    public void setIsPromoUploading(boolean status) {
        isPromoUploading.set(status);
    }

    /**
     * A null id is ignored and keeps the earlier value.
     */
    public void setRecentlySwiped(String userId) {
        if ( userId != null) {
            objects.put(OBJ_RECENTLY_SWIPED,userId);
        }

    }

    /**
     * True only when both ids are non-empty and equal: with "42" stored, "42" gives true, while ""
     * or "7" gives false.
     */
    public boolean isRecentlySwiped(String userId) {
        boolean same = false;

        if ( ! StringUtils.isEmpty(userId)) {
            String swiped = (String) objects.get(OBJ_RECENTLY_SWIPED);
            if ( ! StringUtils.isEmpty(swiped) ) {
                same = userId.equals(swiped);
            }
        }
        return same;
    }

    public void clearRecentlySwiped() {
        objects.remove(OBJ_RECENTLY_SWIPED);
    }

    /**
     * Must run before analyticsLogEvent or analyticsSetUserInfo, since both use the analytics
     * instance set here; it also logs a screen_view for the activity's simple class name.
     */
    public void analyticsStart(AppCompatActivity app) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        analyticsLogEvent("screen_view", "screen", app.getClass().getSimpleName());
    }

    /**
     * The user name falls back from full name to first name to id; for example an empty full name
     * and first name "Anna" gives "Anna". Email is set only when it is non-empty.
     */
    public void analyticsSetUserInfo() {
        Me me = getMe();
        mFirebaseAnalytics.setUserId(me.getId());
        String userName = me.getFullName();
        if ( StringUtils.isEmpty(userName) ) {
            userName = me.getFirstName();
            if ( StringUtils.isEmpty(userName) ) {
                userName = me.getId();
            }
        }

        mFirebaseAnalytics.setUserProperty("full_name", userName);

        if ( ! StringUtils.isEmpty(me.getEmail()) ) {
            mFirebaseAnalytics.setUserProperty("email", me.getEmail());
        }
    }

    /**
     * Params are read as key/value pairs: analyticsLogEvent("screen_view", "screen", "Main") puts
     * the key screen with value Main in the bundle, so the count must be even.
     */
    public void analyticsLogEvent(String event, String... params) {
        Bundle bundle = new Bundle();
        if ( params != null ) {
            for(int i=0; i<params.length; i+=2) {
                bundle.putString(params[i], params[i+1]);
            }
        }
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Caches the local class name together with the activity under the same lock, so
     * getActivityName can be read without locking.
     */
    synchronized public void setCurrentActivity(Activity act) {
        this.currentActivity = act;
        if ( act != null ) {
            this.currentActivityName = act.getLocalClassName();
        } else {
            this.currentActivityName = null;
        }
    }

    synchronized public Activity getCurrentActivity() {
        return currentActivity;
    }

    public String getActivityName() {
        return currentActivityName;
    }

}
