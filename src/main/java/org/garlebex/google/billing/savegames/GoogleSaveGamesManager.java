/*
 * Connects an Android activity to the Google Play Games sign-in, player and saved-game (snapshot)
 * APIs through static state, and reports outcomes to the Unity object "AndroidIap" through
 * sendMessage. initActivity has to run first, because it stores the activity and builds the
 * sign-in client that signInIntent, signInSilently and signOut use. signInSuccess sets
 * signInSuccessful, looks up the player and creates the SnapshotsClient. Until that flag is set,
 * loadSnapshot, saveSnapshot and showSnapshots only start a silent sign-in, so the first call
 * after startup does not load or save anything. Load and save both open through
 * waitForClosedAndOpen and processOpenDataOrConflict, and they share one progress dialog and the
 * isSaveSnap flag that chooses which failure message the open stage sends.
 */
package org.garlebex.google.billing.savegames;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSaveGamesManager {

    /**
     * The host activity gets this value back in onActivityResult for the intent started by
     * signInIntent.
     */
    public static int RC_SIGN_IN= 9001;
    /**
     * Request code for the snapshot picker that showSnapshots launches.
     */
    public static final int RC_LIST_SAVED_GAMES = 9002;

    /**
     * RC_SAVE_SNAPSHOT and RC_LOAD_SNAPSHOT are passed to processOpenDataOrConflict as
     * requestCode, which only hands it on to its own retries.
     */
    public static final int RC_SAVE_SNAPSHOT = 9004;
    public static final int RC_LOAD_SNAPSHOT = 9005;

    private static String TAG="GOOGLE_GAME_BILLING";

    /**
     * Set to true by signInSuccess and back to false only after a successful signOut; signInFailed
     * leaves it unchanged. While it is false, the load, save and list calls do nothing except
     * start signInSilently.
     */
    private static boolean signInSuccessful=false;
    /**
     * Shared by loadSnapshot and saveSnapshot. It is set to null after each dismissal, so the next
     * operation builds a new dialog with its own message.
     */
    private static ProgressDialog mLoadingDialog = null;


    /**
     * JSON text from savePlayerInfo. It stays null until a player lookup succeeds, and in that
     * case SignInSuccess is sent with null.
     */
    public static String playerInfo;

    public static String saveInfo;

    /**
     * Requires mActivity from initActivity. It checks only the last signed-in account, with no
     * scope list.
     */
    private static boolean checkHasSignIn(){
        boolean hasSignIn = GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(mActivity));
        Log.d(TAG,"GoogleSaveGamesManager checkHasSignIn:" + hasSignIn);
        return hasSignIn;
    }

    private static GoogleSignInClient mGoogleSignInClient;
    /**
     * Created by onAccountChanged and cleared by onDisconnected. The load, save and list paths
     * pass it to SnapshotCoordinator, but processOpenDataOrConflict builds its own client from the
     * last signed-in account.
     */
    private static SnapshotsClient mSnapshotsClient;
    private static Activity mActivity;
    private static ImageManager imageManager;
    private static PlayersClient mPlayersClient;
    /**
     * Set by the caller and filled by setPlayerIcon from iconUri, which signInSuccess stores after
     * a successful player lookup.
     */
    static  public ImageView iconImg;
    static  public Uri iconUri;

    /**
     * signInSuccess compares this by reference, so the SnapshotsClient is rebuilt only when a
     * different account object arrives.
     */
    private static GoogleSignInAccount mSignedInAccount = null;
    /**
     * Snapshot name used when the metadata passed to load or save is null or has no unique name.
     */
    public static String mCurrentSaveName = "snapshotTemp";
    /**
     * Checked after each conflict resolution in processOpenDataOrConflict. With the value 2,
     * resolveConflict can run at most three times before the chain fails.
     */
    public static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 2;

    /**
     * Locale.ENGLISH keeps the month name and the AM/PM marker in English on any device. The
     * pattern letters m and s are not zero-padded, so 3:07:09 PM prints as 3:7:9 PM. The result is
     * used only in the save description.
     */
    private static String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy h:m:s aa", Locale.ENGLISH);
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        Log.i(TAG, "Date获取当前日期时间" + time);
        return time;
    }

    /**
     * Reads the decor view through its drawing cache and returns a copy, so the bitmap does not
     * depend on the cache that finally turns off again. Any exception, such as bm.copy on a null
     * cache, gives null, and writeSnapshot then uses null as the cover image.
     */
    private static Bitmap getScreenShot(){
        View view = mActivity.getWindow().getDecorView();
        try {
            view.setDrawingCacheEnabled(true);
            Bitmap bm = view.getDrawingCache();

            return bm.copy(bm.getConfig(), false);
        } catch (Exception ex) {
            Log.i(TAG, "Failed to create screenshot", ex);
            return null;
        } finally {
            view.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Only logs and sends nothing to Unity, so each caller sends its own failure message. A
     * non-ApiException, including a null e, leaves status at 0, which matches no branch.
     */
    private static void handleException(Exception e, String details) {
        int status = 0;

        try {
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                status = apiException.getStatusCode();
            }
        } catch (Exception exception) {
            Log.i(TAG, "handleException Error:" + exception.getMessage());
        }

        // Games snapshot status codes
        if (status == 26570) {
            Log.e(TAG, "Error: Snapshot not found");
        } else if (status == 26572) {
            Log.i(TAG, "Error: Snapshot contents unavailable");
        } else if (status == 26575) {
            Log.i(TAG, "Error: Snapshot folder unavailable");
        }
    }

    /**
     * Must run before every other method here, because they all use mActivity, mGoogleSignInClient
     * or imageManager. The sign-in options ask for the games default plus the Drive app-folder
     * scope.
     */
    public static void initActivity(Activity activity){
        Log.d(TAG,"GoogleSaveGamesManager initActivity");
        mActivity=activity;

        imageManager = ImageManager.create(mActivity);
        GoogleSignInOptions.Builder builder =  new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        builder.requestScopes(Drive.SCOPE_APPFOLDER);
        GoogleSignInOptions signInOptions = builder.build();
        mGoogleSignInClient=GoogleSignIn.getClient(mActivity,signInOptions);
    }


    /**
     * If not signed in, this only starts signInSilently, and the caller has to call again after
     * SignInSuccess. Otherwise it opens the snapshot, keeps the newer side of any conflict, reads
     * the bytes and sends LoadSnapShotSuccess with the text, or LoadSnapShotFailed.
     */
    public static void loadSnapshot(SnapshotMetadata snapshotMetadata){
        if(!signInSuccessful){
            signInSilently();
        }else
        {
            try {
                // Makes the failure listeners in waitForClosedAndOpen send LoadSnapShotFailed
                // rather than SaveSnapShotResult.
                isSaveSnap = false;
                if (mLoadingDialog == null) {
                    mLoadingDialog = new ProgressDialog(mActivity);
                    mLoadingDialog.setMessage("Loading your progress.");
                }
                mLoadingDialog.show();
                // If waitForClosedAndOpen returns null, the call below throws, and the outer catch
                // sends LoadSnapShotFailed.
                final Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = waitForClosedAndOpen(snapshotMetadata);
                // onSuccessTask runs processOpenDataOrConflict only when the open succeeded; a
                // failed open or resolution goes straight to the failure listener.
                openTask
                        .onSuccessTask(snapshotDataOrConflict -> processOpenDataOrConflict(RC_LOAD_SNAPSHOT,snapshotDataOrConflict,0))
                        .addOnSuccessListener(new OnSuccessListener<Snapshot>() {
                            @Override
                            public void onSuccess(Snapshot resolvedSnapshot) {

                                // if there is no resolved snapshot, log a warning.

                                if (resolvedSnapshot == null) {
                                    Log.w(TAG, "Conflict was not resolved automatically, waiting for user to resolve.");
                                }else
                                {
                                    try {
                                        byte[] data = resolvedSnapshot.getSnapshotContents().readFully();
                                        if (data == null || data.length == 0) {
                                            sendMessage("LoadSnapShotFailed", "");
                                            Log.e(TAG, "readFully data is null ");
                                        }else{
                                            // byteToStr returns the text unchanged when it parses
                                            // as a JSON object and null otherwise, so bytes that
                                            // are not JSON reach Unity as LoadSnapShotSuccess with
                                            // null.
                                            String result = SaveGameManager.byteToStr(data);
                                            sendMessage("LoadSnapShotSuccess", result);
                                            Log.i(TAG, "loadFromSnapshot Snapshot load success:" + result);
                                        }
                                    }catch (IOException e) {
                                        sendMessage("LoadSnapShotFailed", e.getMessage());
                                        Log.e(TAG,"Error while reading snapshot contents: " + e.getMessage());
                                    }
                                }

                                // A load only reads, so the snapshot is discarded instead of
                                // committed. This line also runs when resolvedSnapshot is null.
                                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, resolvedSnapshot).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.e(TAG, "loadFromSnapshot onFailure");
                                        sendMessage("LoadSnapShotFailed", e.getMessage());
                                        handleException(e, "There was a problem discarding the snapshot!");
                                    }
                                });

                                // The dialog closes at once, without waiting for the discard to
                                // finish.
                                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                                    mLoadingDialog.dismiss();
                                    mLoadingDialog = null;
                                }

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // waitForClosedAndOpen has reported a failed open already.
                                if (openTask.isSuccessful()) {
                                    sendMessage("LoadSnapShotFailed", e.getMessage());
                                }
                                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                                    mLoadingDialog.dismiss();
                                    mLoadingDialog = null;
                                }
                            }
                        });
            }catch (Exception e){
                sendMessage("LoadSnapShotFailed", e.getMessage());
                Log.e(TAG,"loadSnapshot error :"+e.getMessage());
            }
        }
    }


    /**
     * Gives later snapshot calls a client bound to the newly signed-in account.
     */
    private static void onAccountChanged(GoogleSignInAccount signedInAccount){
        mSnapshotsClient = Games.getSnapshotsClient(mActivity,signedInAccount);
    }

    /**
     * Clears the client, but signInSuccess recreates it only when it gets an account object
     * different from mSignedInAccount.
     */
    public static void onDisconnected(){
        Log.d(TAG,"GoogleSaveGamesManager onDisconnected()");
        mSnapshotsClient = null;
    }

    /**
     * Reaches com.unity3d.player.UnityPlayer.UnitySendMessage by reflection as a static call (null
     * target) with object "AndroidIap". Any failure, such as the class being absent, is printed
     * and the message is dropped.
     */
    public static void sendMessage(String functionName,String msg){
        try {
            Log.d(TAG,"sendMessage to Unity: object=AndroidIap, function=" + functionName + ", param=" + msg);
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            unityPlayerClass.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class).invoke(null, "AndroidIap", functionName, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a conflict, the data is wrapped in a task that has already completed. With a
     * conflict, the snapshot with the later last-modified timestamp wins, and
     * conflict.getSnapshot() wins a tie because of >=; for example, timestamps 1500 and 2000 keep
     * the one at 2000. The chosen snapshot is sent to resolveConflict, and the result is handled
     * again.
     */
    public static Task<Snapshot> processOpenDataOrConflict(final int requestCode, SnapshotsClient.DataOrConflict<Snapshot> result,
                                                           final int retryCount) {
        Task<Snapshot> task;
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());
            task = source.getTask();
        }else
        {
            Log.i(TAG,"processOpenDataOrConflict");
            SnapshotsClient.SnapshotConflict conflict = result.getConflict();
            Snapshot snapshot = conflict.getSnapshot();
            Snapshot conflictSnapshot = conflict.getConflictingSnapshot();
            final Snapshot resolvedSnapshot = snapshot.getMetadata().getLastModifiedTimestamp() >= conflictSnapshot.getMetadata().getLastModifiedTimestamp() ? snapshot : conflictSnapshot;

            // Uses a client built from the last signed-in account, not mSnapshotsClient.
            Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                    .resolveConflict(conflict.getConflictId(), resolvedSnapshot);
            task = resolveTask.continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                @Override
                public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                    // resolveConflict is called at retryCount 0, 1 and 2. The continuations after
                    // the first two recurse with the new result, and the one after the third
                    // throws, which fails the caller's task. task.getResult also throws if the
                    // resolution itself failed.
                    if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                        // Recursively attempt again
                        return processOpenDataOrConflict(requestCode, task.getResult(), retryCount + 1);
                    } else {
                        throw new Exception("Could not resolve snapshot conflicts");
                    }
                }
            });
        }
        return task;
    }

    /**
     * data is logged before the sign-in check, so it must not be null. The result reaches Unity as
     * SaveSnapShotResult "1" or "0".
     */
    public static void saveSnapshot(final SnapshotMetadata snapshotMetadata, final byte[] data){

        Log.d(TAG,"SaveManager saveSnapshot："+new String(data));
        if(!signInSuccessful){
            signInSilently();
        }else
        {
            try {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new ProgressDialog(mActivity);
                    mLoadingDialog.setMessage("Upload to the cloud .");
                }
                if (mLoadingDialog != null) {
                    mLoadingDialog.show();
                }
                // Makes the failure listeners in waitForClosedAndOpen send SaveSnapShotResult "0".
                isSaveSnap = true;
                final Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = waitForClosedAndOpen(snapshotMetadata);
                // Unlike onSuccessTask in loadSnapshot, continueWithTask also runs after a failed
                // open, and task.getResult then throws into the failed task handled below.
                openTask
                        .continueWithTask(task -> processOpenDataOrConflict(RC_SAVE_SNAPSHOT, task.getResult(), 0))
                        .addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<Snapshot> task) {
                        try {
                            // task.getResult throws here if the open or its conflict resolution
                            // failed. The catch below then reports "0", unless waitForClosedAndOpen
                            // has reported the failed open already.
                            final Snapshot originalSnapshot = task.getResult();
                            Log.d(TAG, "saveSnapshot onComplete");
                            if (originalSnapshot != null) {
                                // The result is reported only after the commit in writeSnapshot
                                // completes.
                                writeSnapshot(originalSnapshot, data).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                        if (task.isSuccessful()) {
                                            Log.i(TAG, "Snapshot saved success!");
                                            sendMessage("SaveSnapShotResult", "1");

                                        } else {
                                            Log.e(TAG, "Snapshot saved error");
                                            sendMessage("SaveSnapShotResult", "0");
                                            handleException(task.getException(), task.getException().getMessage());
                                        }
                                    }
                                });

                                // Dismissed while the commit is still running.
                                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                                    mLoadingDialog.dismiss();
                                    mLoadingDialog = null;
                                }
                            }
                        }catch (Exception e) {
                            if (openTask.isSuccessful()) {
                                sendMessage("SaveSnapShotResult", "0");
                            }
                            Log.e(TAG,"saveSnapshot error1  :"+e.getMessage());
                            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                                mLoadingDialog = null;
                            }
                        }
                    }
                });
            }catch (Exception e)
            {
                // Reached, for example, when waitForClosedAndOpen returns null.
                Log.e(TAG,"saveSnapshot error :"+e.getMessage());
                sendMessage("SaveSnapShotResult", "0");
            }
        }
    }

    /**
     * Set by loadSnapshot, saveSnapshot and showSnapshots before they start, and read only in the
     * failure listeners of waitForClosedAndOpen. When operations overlap, failures are reported
     * according to whichever started last.
     */
    private static boolean isSaveSnap = false;
    /**
     * Waits on SnapshotCoordinator.waitForClosed for the file name, then opens by metadata or by
     * name. Each stage has a failure listener that sends the caller's failure message, and the
     * callers check openTask.isSuccessful so they do not send a second one. The continuation does
     * not check the wait task, so the open is tried even after the wait failed.
     */
    private static Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(SnapshotMetadata snapshotMetadata){

        try {
            final boolean useMetadata = snapshotMetadata != null && snapshotMetadata.getUniqueName() != null;
            final String filename = useMetadata ? snapshotMetadata.getUniqueName() : mCurrentSaveName;
            Log.i(TAG, "Opening snapshot using fielname: " + filename);

            return  SnapshotCoordinator.getInstance().waitForClosed(filename).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "writeforcolseAndOpen error");
                    if (isSaveSnap) {
                        sendMessage("SaveSnapShotResult", "0");
                    } else {
                        sendMessage("LoadSnapShotFailed", e.getMessage());
                    }

                    handleException(e, "There was a problem waiting for the file to close!");
                }
            }).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                @Override
                public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                    Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask;
                    if (useMetadata) {
                        openTask = SnapshotCoordinator.getInstance().open(mSnapshotsClient, snapshotMetadata);
                    } else {
                        openTask = SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);
                    }

                    openTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "错误 不存在snapshot writeforcolseAndOpen onFailure");

                            if (isSaveSnap) {
                                sendMessage("SaveSnapShotResult", "0");
                            } else {
                                sendMessage("LoadSnapShotFailed", e.getMessage());
                            }
                            handleException(e, useMetadata ? e.getMessage() : filename);
                        }
                    });
                    return openTask;
                }
            });
        }catch (Exception e){
            Log.e(TAG,"waitForClosedAndOpen error:"+e.getMessage());
            // A null return makes the caller's chained call throw into its own catch.
            return null;
        }
    }

    /**
     * Writes the bytes, then commits with the screenshot as the cover image and the save time in
     * the description.
     */
    private static Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot,byte[] data){

        snapshot.getSnapshotContents().writeBytes(data);
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setCoverImage(getScreenShot()).setDescription("data storage time ：" + getCurrentTime()).build();
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);
    }

    /**
     * Sets the flag and the SnapshotsClient right away, while the player lookup runs
     * asynchronously. SignInSuccess is sent whether or not the lookup succeeds; after a failed
     * lookup it carries the earlier playerInfo.
     */
    public static void signInSuccess(final GoogleSignInAccount signInAccount){
        Log.i(TAG,"GoogleSaveGamesManager signInSuccess");
        mPlayersClient = Games.getPlayersClient(mActivity,signInAccount);

        try{
            mPlayersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(@NonNull Task<Player> task) {
                    if (task.isSuccessful()) {
                        // Kept for setPlayerIcon.
                        iconUri = task.getResult().getHiResImageUri();

                        savePlayerInfo(task.getResult().getDisplayName(), task.getResult().getPlayerId(),
                                task.getResult().getHiResImageUri());
                    } else {
                        Log.e(TAG,"get player info error："+task.getException().getMessage());
                    }

                    sendMessage("SignInSuccess", playerInfo);

                }
            });
        }catch (Exception e){
            Log.e(TAG,"get player info error："+e.getMessage());
            sendMessage("SignInSuccess", playerInfo);

        }

        // Reference comparison; a different object for the same account still rebuilds the client.
        if(mSignedInAccount!=signInAccount){
            mSignedInAccount=signInAccount;
            onAccountChanged(signInAccount);
        }
        signInSuccessful=true;
    }
    /**
     * Clears the SnapshotsClient but leaves signInSuccessful unchanged.
     */
    public static void signInFailed(String errmsg){
        Log.e(TAG,"Google signInFailed");
        onDisconnected();
        sendMessage("SignInFailed", errmsg);
    }

    /**
     * With Android's org.json, put with a null value removes the key, so a null playerId or
     * iconUri is left out. A Uri is written as its toString text.
     */
    private static void savePlayerInfo(String playerName, String playerId, Uri iconUri){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("playerName", playerName);
            jsonObject.put("playerId", playerId);
            jsonObject.put("iconUri",iconUri);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        playerInfo = jsonObject.toString();
        Log.i(TAG,"savePlayerInfo :"+playerInfo);
    }

    /**
     * Does nothing until the caller sets iconImg and a successful lookup sets iconUri. It also
     * needs imageManager from initActivity.
     */
    public static void setPlayerIcon(){
        if(iconImg != null && iconUri != null)
        {
            imageManager.loadImage(iconImg, iconUri);
        }
    }

    /**
     * The result arrives in the host activity's onActivityResult with RC_SIGN_IN.
     */
    public static void signInIntent(){
        Log.d(TAG,"GoogleSaveGamesManager signInIntent");
        Intent intent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * The listener is bound to mActivity. onDisconnected runs on either outcome, but only a
     * successful sign-out clears signInSuccessful.
     */
    public static void signOut(){
        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){

                    Log.d(TAG,"signOut(): success");
                    sendMessage("SignOutResult","1");
                    signInSuccessful = false;
                }else
                {
                    Log.e(TAG,"signOut error"+task.getException().getMessage());
                    handleException(task.getException(), "signOut() failed!");
                    sendMessage("SignOutResult","0");

                }
                onDisconnected();
            }
        });
    }

    /**
     * Checks the last account against the default games scopes only. If they are already granted,
     * signInSuccess runs synchronously; otherwise the result of silentSignIn goes to signInSuccess
     * or signInFailed.
     */
    public static void signInSilently(){
        Log.d(TAG,"GoogleSaveGamesManager signInSilently");
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount account= GoogleSignIn.getLastSignedInAccount(mActivity);
        if(GoogleSignIn.hasPermissions(account,signInOption.getScopeArray())){
            Log.d(TAG,"signInSilently has sign in");
            signInSuccess(account);
        }else
        {

            mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if(task.isSuccessful()){
                        signInSuccess(task.getResult());
                        Log.d(TAG,"signInSilently success");
                    }else
                    {
                        Log.e(TAG,"signInSilently failed:"+task.getException().getMessage());
                        signInFailed(task.getException().getMessage());
                    }
                }
            });
        }
    }

    /**
     * Passes 5 as the maximum number of snapshots shown. The chosen result comes back with
     * RC_LIST_SAVED_GAMES, and failures are only logged, with nothing sent to Unity.
     */
    public static void showSnapshots(String title,boolean allowAddButton,boolean allowDelete) {
        Log.d(TAG,"GoogleSaveGamesManager showSnapshots");

        if(!signInSuccessful){
            signInSilently();
        }else
        {
            isSaveSnap = false;
            try {
                Task<Intent> intentTask = SnapshotCoordinator.getInstance().getSelectSnapshotIntent(mSnapshotsClient,title,allowAddButton,allowDelete,5);
                intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {

                        if(task.isSuccessful()){
                            Log.d(TAG,"showSnapshots onComplete：");
                            mActivity.startActivityForResult(task.getResult(),RC_LIST_SAVED_GAMES);
                        }else{
                            Log.e(TAG,"showSnapshots error");
                            handleException(task.getException(), task.getException().getMessage());
                        }
                    }
                });
            }catch (Exception e){
                Log.i(TAG,"showshanshot error:"+e.getMessage());
            }
        }
    }

    /**
     * Has no sign-in check and uses mSnapshotsClient directly, so it requires an earlier
     * signInSuccess. Only success is handled.
     */
    public static void showSavedGamesUI(){

        mSnapshotsClient
                .getSelectSnapshotIntent(
                        "See My Saves", true,
                        true, 5)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_SAVED_GAMES);
                    }
                });
    }

    /**
     * Request code for the picker from showSavedGamesUI, separate from RC_LIST_SAVED_GAMES, which
     * showSnapshots uses.
     */
    public static final int RC_SAVED_GAMES = 9009;
}
