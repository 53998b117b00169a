package core;

import android.content.Intent;

import app.auth2.AuthActivity;
import app.auth2.KeyChain;

/**
 * The sign-in and account chooser of an app. Started for a result by the main screen it returns
 * the account; started as the launcher it stores the account itself and opens the main screen.
 */
public class BaseStartActivity extends AuthActivity
{
    @Override
    public Class getActivityClass()
    {
        return BaseApplication.activityClass;
    }

    @Override
    public void finishWithAccount(String username, String tokenMaster, String token)
    {
        // A caller waiting for a result gets the account through the parent's handling, and no
        // screen is opened here.
        if (getCallingActivity() != null)
        {
            super.finishWithAccount(username, tokenMaster, token);
            return;
        }

        // Stored the way the main screen stores an account it gets as a result.
        final long loginTime = System.currentTimeMillis();
        // The same time goes in as both login times.
        KeyChain.getInstance(this).saveSession(username, token, loginTime, tokenMaster, loginTime);

        startActivity(new Intent(this, getActivityClass()));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing takes the sign-in screen off the back stack, so Back leaves the main screen
        // instead of returning here.
        finish();
    }
}
