/*
 * Stand-in for Google Play services' sign-in, behind the real play-services-auth 17.0.0 client:
 * under Robolectric, GoogleSignInClient's calls that would go to Play services come here. The
 * device remembers the account of its last sign-in in the library's own store, so the real
 * GoogleSignIn.getLastSignedInAccount sees it. answer() plays the sign-in screen, for a test or a
 * host. Listed in robolectric.properties.
 */
package playservices;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GoogleSignInClient.class, isInAndroidSdk = false)
public class ShadowGoogleSignInClient {

    private static final String EXTRA_OPTIONS = "signInOptions";
    /** What the library reads back from the sign-in screen's answer. */
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String EXTRA_STATUS = "googleSignInStatus";

    @RealObject
    private GoogleSignInClient client;

    /** The remembered account, if it has every scope this client asks for. */
    @Implementation
    protected Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getApplicationContext());
        // Play services is never asked to refresh or check the account here, unlike the library: a
        // remembered account holding every scope is returned as is, and the task is already
        // complete.
        if (GoogleSignIn.hasPermissions(account, client.getApiOptions().getScopeArray())) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required")));
    }

    @Implementation
    protected Task<Void> signOut() {
        // Only the remembered account is cleared, with no Play services call, so the returned task
        // is complete at once.
        zzp.zzd(client.getApplicationContext()).clear();
        return Tasks.forResult(null);
    }

    @Implementation
    protected Intent getSignInIntent() {
        // Unlike the library's intent, which opens its own sign-in activity, nothing on the device
        // handles this action; answer() must give the result.
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(EXTRA_OPTIONS, client.getApiOptions());
    }

    /**
     * The sign-in screen that {@code request} started, answered: the account named {@code name}
     * signs in with the scopes asked for, and the device remembers it; a null name cancels.
     */
    public static Intent answer(Context context, Intent request, String name) {
        if (name == null) {
            return new Intent().putExtra(EXTRA_STATUS, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Cancelled"));
        }
        GoogleSignInOptions options = request.getParcelableExtra(EXTRA_OPTIONS);
        GoogleSignInAccount account;
        try {
            JSONArray scopes = new JSONArray();
            for (Scope scope : options.getScopes()) {
                scopes.put(scope.getScopeUri());
            }
            account = GoogleSignInAccount.zaa(new JSONObject()
                    .put("id", Integer.toHexString(name.hashCode()))
                    .put("displayName", name)
                    .put("obfuscatedIdentifier", Integer.toHexString(name.hashCode()))
                    .put("expirationTime", Long.MAX_VALUE / 1000)
                    .put("grantedScopes", scopes).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        zzp.zzd(context).zzc(options, account);
        return new Intent().putExtra(EXTRA_ACCOUNT, account);
    }
}
