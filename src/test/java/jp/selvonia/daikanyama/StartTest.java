/*
 * Checks the three start paths. With no stored user, the server creates one; a stored user without
 * a token only signs in; a stored token is used as it is. A refused sign-in and a missing Google
 * account must both end on ErrorActivity, whose tap starts MainActivity again. TokenStore must
 * load only complete tokens.
 */
package jp.selvonia.daikanyama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The three ways to start, the missing account and the error screen. */
public class StartTest extends AppHost {

    /**
     * Built from the token that start saved, so it matches whatever token the server issued; it
     * fails if no complete token was stored.
     */
    private String launchUrlWithToken() {
        assertTrue(TokenStore.getInstance().loadToken(app));
        return baseUrl() + "/app/launch?access_token=" + TokenStore.getInstance().getToken().accessToken;
    }

    @Test
    public void firstStartCreatesTheUserSignsInAndLoadsTheLaunchPage() {
        start();
        // Exactly one user exists: the one the first start created.
        assertEquals(1, server.users.size());
        String userName = server.users.keySet().iterator().next();
        assertTrue(UserSession.getInstance().restore(app));
        assertEquals(userName, UserSession.getInstance().getUserName());
        assertEquals(server.users.get(userName), UserSession.getInstance().getPassword());
        assertEquals(launchUrlWithToken(), loadedUrl());
        assertNull("an up-to-date version shows no dialog", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedUserWithoutTokenSignsInWithoutCreatingAUser() throws Exception {
        // The user is created on the server and saved locally before start, so start only has to
        // sign in. The count staying at 1 shows that no second user was made.
        JSONObject user = server.createUser();
        UserSession.getInstance().save(app, user.getInt("id"), user.getString("username"),
                user.getString("password"));
        start();
        assertEquals(1, server.users.size());
        assertEquals(launchUrlWithToken(), loadedUrl());
    }

    @Test
    public void storedTokenGoesStraightToTheStatusCheck() {
        // The server never issued "stored", so finding it in the URL shows the saved token was
        // used without signing in.
        TokenStore.getInstance().saveToken(app, new AccessToken("bearer", "stored", 3600, "refresh"));
        start();
        assertTrue(server.users.isEmpty());
        assertEquals(baseUrl() + "/app/launch?access_token=stored", loadedUrl());
    }

    @Test
    public void refusedLoginOpensTheErrorScreen() {
        // The server has no such user, so the token request gets 400 invalid_grant.
        UserSession.getInstance().save(app, 7, "unknown", "wrong");
        start();
        assertErrorScreenStarted();
    }

    @Test
    public void withoutGoogleAccountTheDialogShowsAndTheErrorScreenOpens() {
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_google_account_message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertErrorScreenStarted();
    }

    @Test
    public void errorScreenShowsTheImageAndATapStartsTheAppAgain() {
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        ImageView image = error.findViewById(R.id.errorImageView);
        assertNotNull(image.getDrawable());
        // A tap must start MainActivity and finish the error screen.
        image.performClick();
        Intent next = shadowOf(error).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(error.isFinishing());
    }

    @Test
    public void tokenStoreLoadsOnlyACompleteToken() {
        TokenStore store = TokenStore.getInstance();
        store.saveToken(app, new AccessToken("bearer", "a1", 60, "r1"));
        assertTrue(store.loadToken(app));
        assertEquals("r1", store.getToken().refreshToken);
        // Removing only the refresh token from the preferences named after the package leaves the
        // stored token incomplete, so loading it fails.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .remove("refresh_token").commit();
        assertFalse(store.loadToken(app));
        try {
            store.saveToken(app, null);
            // AssertionError is an Error, not an Exception, so the catch below does not swallow it
            // and the test fails.
            throw new AssertionError("a null token was saved");
        } catch (Exception expected) {
            assertEquals("accessToken=null", expected.getMessage());
        }
    }
}
