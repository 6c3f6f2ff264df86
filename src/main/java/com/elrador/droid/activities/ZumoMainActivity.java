/*
 * Runs the first-run flow: a splash screen, two intro screens, a terms screen, sign in or sign up,
 * welcome screens, and finally the tab activity. onCreate shows the splash. realStart goes on only
 * after both the splash has ended and onZumoStart reports the service connected, then uses the
 * service's state to pick the screen. Each screen is built by a get*View method and shown through
 * setContentViewId, which records mCurrentViewId for saved state, the menu and the back key. Sign
 * in and sign up run on worker threads that post Messages to handlers on the main thread. The last
 * welcome step waits for hasSeenServer, set by a broadcast or a service callback, before
 * startTabActivity runs.
 */
package com.elrador.droid.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.elrador.api.R;
import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.BuildSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.DialogManager.DialogType;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.utils.DeviceUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Uses two hooks from ZumoActivity: onZumoCreate refreshes service connections and onZumoStart
 * marks the service as connected. It also uses getZumoService for every service call, and many of
 * those calls can throw RemoteException.
 */
public class ZumoMainActivity extends ZumoActivity {

    /**
     * Log tag, taken from the simple class name, used by every Log call here.
     */
    private static final String TAG = ZumoMainActivity.class.getSimpleName();

    /** Id of saved state of current visible view */
    private static final String INSTANCE_STATE_CURRENT_VIEW_ID_KEY = "com.elrador.droid.ZumoMainActivity.currentViewId";

    /** Id of first intro screen view */
    private static final int INTRO_SCREEN_1_ID = 1;
    /** Id of second intro screen view */
    private static final int INTRO_SCREEN_2_ID = 2;
    /** Id of sign in legal view */
    private static final int LEGAL_SIGNIN_SCREEN_ID = 3;
    /** Id of sign up legal view */
    private static final int LEGAL_SIGNUP_SCREEN_ID = 4;
    /** Id of sign in view */
    private static final int SIGN_IN_VIEW_ID = 5;
    /** Id of sign up view */
    private static final int SIGN_UP_VIEW_ID = 6;
    /** Id of sign up welcome view */
    private static final int SIGN_UP_WELCOME_VIEW_ID = 7;
    /** Id of welcome view */
    private static final int WELCOME_VIEW_ID = 8;

    /* Sign in return message types */
    private static final int SIGN_IN_SUCCESS = 1;
    /**
     * SignInThreader puts these values in Message.what and SignInHandler switches on them. Failure
     * carries the service's error string in obj; offline carries no payload.
     */
    private static final int SIGN_IN_FAILURE = 2;
    private static final int SIGN_IN_OFFLINE = 3;

    /** Sign up return message types */
    private static final int SIGN_UP_SUCCESS = 4;
    /**
     * Same contract as the sign-in values, but SignUpThreader sends them and SignUpHandler reads
     * them. The numbers differ from the sign-in ones, though each pair has its own handler anyway.
     */
    private static final int SIGN_UP_FAILURE = 5;
    private static final int SIGN_UP_OFFLINE = 6;

    /** Amount of time in ms to display splash screen */
    private static final int SPLASH_TIME = 1250;

    /** Current visible view id */
    private int mCurrentViewId;
    /**
     * Root of the screen last shown by setContentViewId. Listeners look up fields through it
     * instead of through their captured views, so they always read the screen now on display.
     * Cleared in onDestroy.
     */
    View mCurrentView;

    /**
     * Set in onCreate before any get*View method runs. Those methods inflate with a null parent
     * and hand the root straight to setContentView.
     */
    private LayoutInflater mLayoutInflater;

    /** Handler that runs between registration & welcome screen */
    private LastStepHandler mLastStepHandler = new LastStepHandler();
    /**
     * Both handlers are created only in realStart, on the main thread, so their handleMessage runs
     * there. They stay null until a screen is shown, and again after onDestroy; the threader
     * classes skip sending while they are null.
     */
    private SignInHandler mSignInHandler;
    private SignUpHandler mSignUpHandler;
    /**
     * Registered in onResume and unregistered in onPause, so it hears the setup-complete broadcast
     * only while the activity is in front. On receipt it marks the server as seen and pokes
     * LastStepHandler, which then starts the tab activity.
     */
    private BroadcastReceiver setupReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            hasSeenServer = true;
            mLastStepHandler.sendMessage(new Message());
        }
    };
    /**
     * Set by setupReceiver, or by service callbacks when isUserSetup returns true; some of those
     * writes come from binder threads. The welcome button and LastStepHandler read it to choose
     * between starting the tabs and showing the try-again alert.
     */
    private boolean hasSeenServer = false;

    /**
     * realStart needs both this flag and hasZumoServiceConnected. Whichever of the splash end and
     * the service connection comes last is the call that gets through.
     */
    private boolean hasSplashFinished = false;
    private boolean hasZumoServiceConnected = false;
    /**
     * Runs the splash timeout. realStart clears its pending work once startup proceeds, and
     * onDestroy nulls it.
     */
    private Handler mSplashTimerHandler = new Handler();
    /**
     * Guarded by synchronized(this) so startTabActivity launches the tab activity at most once. It
     * can be called from realStart, the welcome button and LastStepHandler.
     */
    private boolean hasStartedTabActivity = false;

    /**
     * Tracks whether the shared indeterminate progress dialog is showing, so dismissProgress only
     * dismisses a dialog that is up. Both helpers are synchronized because handlers, runOnUiThread
     * blocks and click listeners all call them.
     */
    private boolean showingProgress = false;
    /**
     * Dismisses any current progress dialog first, so a new message replaces the old dialog
     * instead of stacking. The message has to be set in DialogManager before showDialog reads it.
     */
    private synchronized void showProgress(int messageId) {
        dismissProgress();
        DialogManager.setMessage(this, messageId);
        DialogManager.showDialog(this, DialogType.INDETERMINATE_PROGRESS);
        showingProgress = true;
    }
    private synchronized void dismissProgress() {
        if (showingProgress) {
            DialogManager.dismissDialog(this, DialogType.INDETERMINATE_PROGRESS);
            showingProgress = false;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is applied to the application context before super.onCreate builds the window.
    	getApplicationContext().setTheme(R.style.ZumoTheme);
        super.onCreate(savedInstanceState);

        // Written under the same lock startTabActivity uses for its check-and-set.
        synchronized (this) {
            hasStartedTabActivity = false;
        }

        // Window features must be requested before any setContentView. The splash view is set
        // later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Restore state of the view before continuing
        restoreSavedInstanceState(savedInstanceState);

        // Print some startup diags
        ZumoDroid.logStorageUsageStats();
        // Only logs diagnostics; it has no effect on the flow.
        ZumoDroid.logMemoryUsageStats();

        // Load up user settings
        InitializationManager.initializeSettings(this);

        // Only the standalone application subclass is told to start watching sign-in status; other
        // app types skip this.
        ZumoDroid app = ZumoDroid.getInstance();
        if (app instanceof ZumoDroidStandalone) {
            ((ZumoDroidStandalone) app).startListeningToSigninStatus();
        }

        // Setup title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.zumo_title_bar);

        // Get the layout inflater
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Display Splash Screen
        if (mCurrentViewId <= INTRO_SCREEN_1_ID) {

            // View
            View splashView = mLayoutInflater.inflate(R.layout.splash_view, null);
            // Touching the splash skips the wait. The flag check makes the touch and the timer
            // mutually exclusive, so realStart is reached from here at most once.
            splashView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!hasSplashFinished) {
                        hasSplashFinished = true;
                        realStart();
                    }
                    return true;
                }
            });

            // After SPLASH_TIME (1250 ms), ends the splash if no touch has done so already.
            // realStart still returns early if the service has not connected yet.
            mSplashTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!hasSplashFinished) {
                        hasSplashFinished = true;
                        realStart();
                    }
                }
            }, SPLASH_TIME);
            // Only shown when the restored view id is intro screen 1 or lower, meaning a fresh
            // start.
            setContentView(splashView);
        }

        // Variables
        hasSeenServer = false;
        // Runs after the touch and timer callbacks are set up, but those callbacks fire later on
        // the main thread, so they see this value. Example: a restored id of 5 (sign in) gives
        // true, so the splash is skipped and realStart proceeds as soon as the service connects.
        // An id of 1 gives false, so startup waits for a touch or the timer.
        hasSplashFinished = mCurrentViewId > INTRO_SCREEN_1_ID;
        hasZumoServiceConnected = false;
        // From here the field points to a new Handler, and realStart's removeCallbacksAndMessages
        // acts on that one. The splash runnable posted above is kept from restarting by its
        // hasSplashFinished check.
        mSplashTimerHandler = new Handler();
    }

    @Override
    protected void onZumoCreate() {
        // Skipped while finishing. A RemoteException from refreshConnections is swallowed.
        if (!isFinishing()) {
            try {
                getZumoService().refreshConnections();
            } catch (RemoteException e) {
                // Not a crucial error, nothing to do here
            }
        }
    }

    @Override
    protected void onZumoStart() {
        // Marks the service half of the gate realStart checks. The other half is
        // hasSplashFinished.
        hasZumoServiceConnected = true;

        // Clear the tag mode animation shown flag.
        ZumoDroidStandalone.setTagAnimationShown(false);

        // If the splash has not finished, this returns at once and the splash touch or timer calls
        // realStart later.
        realStart();

    }

    /**
     * Common continuation point, called from onZumoStart, the splash touch and the splash timer.
     * It checks both flags under the activity lock and returns unless both are set, then cancels
     * pending splash work so nothing restarts it.
     */
    private void realStart() {

        synchronized (this) {
            if (!hasSplashFinished || !hasZumoServiceConnected) {
                return;
            }
            // Null after onDestroy, which clears this field.
            if (mSplashTimerHandler != null) {
                mSplashTimerHandler.removeCallbacksAndMessages(null);
            }
        }

        // checkIfSupportedDevice shows its own blocking dialog and returns false for a blocked
        // device, so nothing else is shown.
        if (!isFinishing() && checkIfSupportedDevice()) {
            try {
                // A fully set-up user goes straight to the tabs. A user who is authenticated but
                // not set up lands on the welcome view. Anyone else gets the restored or first
                // intro screen.
                if (getZumoService().isUserSetup()) {
                    startTabActivity();
                    return;
                } else if (getZumoService().isAuthenticated()) {
                    mCurrentViewId = WELCOME_VIEW_ID;
                    setContentViewId(mCurrentViewId);
                    return;
                }
            } catch (RemoteException e) {
                // On a RemoteException the code falls through and shows the screen from
                // mCurrentViewId, as for a signed-out user.
                Log.e(TAG, "Error checking authenication status", e);
            }

            // Shows the restored screen, or intro screen 1 after a fresh start.
            setContentViewId(mCurrentViewId);

            // Created only on this path. Sign in and sign up are reachable only from screens shown
            // here, and the threaders drop results while the handlers are null.
            mSignInHandler = new SignInHandler();
            mSignUpHandler = new SignUpHandler();
        }
    }
    
    /** 
     * Set the layout view and orientation for the given view id
     * 
     * @param id The id of the new view
     */
    private View setContentViewId(int id) {
        // Sign in and sign up follow the sensor orientation; every other screen is locked to
        // portrait. An unknown id shows intro screen 1 but is still stored as given:
        // setContentViewId(0) shows intro 1 and leaves mCurrentViewId at 0.
        View v;
        switch (id) {
            case INTRO_SCREEN_1_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getIntroScreen1();
                break;
            case INTRO_SCREEN_2_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getIntroScreen2();
                break;
            case SIGN_IN_VIEW_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                v = getSignInView();
                break;
            case SIGN_UP_VIEW_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                v = getSignUpView();
                break;
            case SIGN_UP_WELCOME_VIEW_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getSignUpWelcomeView();
                break;
            case WELCOME_VIEW_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getWelcomeView();
                break;
            case LEGAL_SIGNIN_SCREEN_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getLegalView(true);
                break;
            case LEGAL_SIGNUP_SCREEN_ID:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getLegalView(false);
                break;
            default:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                v = getIntroScreen1();
                break;
        }
        // The view and id are recorded together after the content is set, so listeners, the menu,
        // the back key and onSaveInstanceState all see the new screen.
        setContentView(v);
        mCurrentView = v;
        mCurrentViewId = id;
        return v;
    }

    private View getIntroScreen1() {
        // A new view is inflated on every visit, so no state is carried over from an earlier visit
        // to this screen.
        View introScreen1 = mLayoutInflater.inflate(R.layout.intro_screen_1_view, null);

        final Button introScreen1NextButton = (Button) introScreen1.findViewById(R.id.now_button);
        
    	// The next button leads to intro screen 2, which offers sign in or sign up.
    	introScreen1NextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setContentViewId(INTRO_SCREEN_2_ID);
                mCurrentViewId = INTRO_SCREEN_2_ID;
            }
        });
    	
        // If a device-specific ActionBar widget class is present, the screen's buttons move into
        // it; otherwise the layout stays as inflated. Each reflective failure listed is silently
        // ignored. The same block is repeated in every screen builder.
        try {
        	Class actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
        	// The widget is expected to offer a public constructor that takes a Context, like
        	// standard Views.
        	Constructor constructor = actionBarClass.getConstructor(Class.forName("android.content.Context"));
        	View actionBar = (View)constructor.newInstance(this);
        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	actionBar.setLayoutParams(layoutParams);
        	
        	LinearLayout barLayout = (LinearLayout)introScreen1.findViewById(R.id.action_bar_layout);
        	// A View can have only one parent, so the button is detached before it is handed to
        	// addButton.
        	barLayout.removeView(introScreen1NextButton);
        	Method addButton = actionBar.getClass().getMethod("addButton", android.widget.Button.class);
        	addButton.invoke(actionBar, introScreen1NextButton);
			barLayout.addView(actionBar);
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}

		return introScreen1;
    }

    private View getIntroScreen2() {
        // The sign-in button goes straight to the sign-in view. The create-id button first passes
        // through the sign-up terms screen.
        View introScreen2 = mLayoutInflater.inflate(R.layout.intro_screen_2_view, null);

        // Sign in button
        Button signInButton = (Button) introScreen2.findViewById(R.id.signin_button);
        // Create ID button
        Button signUpButton = (Button) introScreen2.findViewById(R.id.create_id_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setContentViewId(SIGN_IN_VIEW_ID);
                mCurrentViewId = SIGN_IN_VIEW_ID;
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setContentViewId(LEGAL_SIGNUP_SCREEN_ID);
                mCurrentViewId = LEGAL_SIGNUP_SCREEN_ID;
            }
        });
        
        return introScreen2;
    }

    /**
     * signIn chooses where the next button leads and which field gets focus and the soft keyboard.
     * true leads to the sign-in email field; false leads to the sign-up name field.
     */
    private View getLegalView(boolean signIn) {
        View legalView = mLayoutInflater.inflate(R.layout.intro_legal_view, null);

        // The buttons and checkbox are final so the anonymous listeners below can capture them.
        final Button nextButton = (Button) legalView.findViewById(R.id.next_button);
        final Button backButton = (Button) legalView.findViewById(R.id.back_button);
        final CheckBox checkbox = (CheckBox) legalView.findViewById(R.id.checkbox);
        final TextView tosText = (TextView) legalView.findViewById(R.id.tos_text);

        if (signIn) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // setContentViewId returns the new root, so the lookup searches the screen
                    // that was just shown, not this terms view.
                    View emailView = setContentViewId(SIGN_IN_VIEW_ID).findViewById(R.id.signin_email_edit);
                    emailView.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(emailView, 0);
                }
            });
        } else {
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View nameView = setContentViewId(SIGN_UP_VIEW_ID).findViewById(R.id.signup_name_edit);
                    nameView.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(nameView, 0);
                }
            });
        }

        // Both terms screens go back to intro screen 2, matching the back-key handling in
        // onKeyDown.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setContentViewId(INTRO_SCREEN_2_ID);
                mCurrentViewId = INTRO_SCREEN_2_ID;
            }
        });

        // Next is enabled only while the checkbox is ticked; each click copies the checked state
        // onto the button.
        checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v;
                nextButton.setEnabled(checkbox.isChecked());                
            }
        });

        // Some layouts may lack this text view. When it is present, its whole text becomes one
        // clickable span that opens LegalTextActivity.
        if (tosText != null) {
            tosText.setMovementMethod(LinkMovementMethod.getInstance());
            Spannable spans = (Spannable) tosText.getText();
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(ZumoMainActivity.this, LegalTextActivity.class);
                    startActivity(intent);
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // super.updateDrawState turns the link underline on, so it is switched off
                    // afterwards.
                    ds.setUnderlineText(false);
                }
            };
            spans.setSpan(clickSpan, 0, spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Link color given as opaque ARGB with red 0, green 0, blue 238.
            tosText.setLinkTextColor(Color.argb(255, 0, 0, 238)); 
        }
        
        try {
        	Class actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
        	Constructor constructor = actionBarClass.getConstructor(Class.forName("android.content.Context"));
        	View actionBar = (View)constructor.newInstance(this);
        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	actionBar.setLayoutParams(layoutParams);
        	
        	LinearLayout barLayout = (LinearLayout)legalView.findViewById(R.id.action_bar_layout);
			barLayout.removeView(backButton);
			barLayout.removeView(nextButton);
        	Method addButton = actionBar.getClass().getMethod("addButton", android.widget.Button.class);
        	// Back is added before next, which keeps that order inside the widget.
        	addButton.invoke(actionBar, backButton);
        	addButton.invoke(actionBar, nextButton);
			barLayout.addView(actionBar);
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}

        return legalView;
    }

    private View getSignInView() {
        // Builds the sign-in form. The email field's key action moves focus to the password field,
        // the confirm button starts a background sign-in, and the checkbox toggles password
        // visibility.
        View signInView = mLayoutInflater.inflate(R.layout.intro_signin_view, null);

        final EditText signInEmailEdit = (EditText) signInView.findViewById(R.id.signin_email_edit);
        final Button signInConfirmButton = (Button) signInView.findViewById(R.id.signin_confirm_button);
        final Button backButton = (Button) signInView.findViewById(R.id.back_button);
        final EditText signInPasswordEdit = (EditText) signInView.findViewById(R.id.signin_password_edit);
        final CheckBox showPasswordBox = (CheckBox) signInView.findViewById(R.id.checkbox);
        final TextView forgotPasswordText = (TextView) signInView.findViewById(R.id.forgot_password);

        // A tap on the form's background hides the soft keyboard.
        signInView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        signInEmailEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only when a KeyEvent is present and the sign-in screen is still current; it
                // then moves focus to the password field and returns whether focus moved. When the
                // IME sends an action without a KeyEvent, it returns false so the default action
                // applies.
                return event != null &&  mCurrentViewId == SIGN_IN_VIEW_ID ? 
                        mCurrentView.findViewById(R.id.signin_password_edit).requestFocus() : false;
            }
        });

        signInConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id check keeps a click on a stale view from submitting. Fields are read
                // through mCurrentView.
                if(mCurrentViewId == SIGN_IN_VIEW_ID){
                    EditText signInEmailEdit = (EditText) mCurrentView.findViewById(R.id.signin_email_edit);
                    EditText signInPasswordEdit = (EditText) mCurrentView.findViewById(R.id.signin_password_edit);
                    String email = signInEmailEdit.getText().toString();
                    String passwd = signInPasswordEdit.getText().toString();
                    // The progress dialog is shown before the thread starts. SignInHandler
                    // dismisses it when the result arrives.
                    showProgress (R.string.dialog_intro_signin_message);
                    new Thread(new SignInThreader(email, passwd)).start();
                }
            }
        });

        // Back leads to intro screen 2, skipping the terms screen, as the back key does.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setContentViewId(INTRO_SCREEN_2_ID);
                mCurrentViewId = INTRO_SCREEN_2_ID;
            }
        });

        // After switching the input type, restore the typeface and the cursor position.
        signInPasswordEdit.setTypeface(Typeface.DEFAULT);
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The cursor position is read before setInputType and put back afterwards; a
                    // cursor at 3 stays at 3 when the password is shown or hidden.
                    int curPos = signInPasswordEdit.getSelectionStart();
                    signInPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    signInPasswordEdit.setTypeface(Typeface.DEFAULT);
                    signInPasswordEdit.setSelection(curPos);
                } else {
                    int curPos = signInPasswordEdit.getSelectionStart();
                    signInPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    signInPasswordEdit.setTypeface(Typeface.DEFAULT);
                    signInPasswordEdit.setSelection(curPos);
                }
            }
        });

        // The text may be missing from some layouts. When present, the whole text opens a web page
        // in a browser through ACTION_VIEW with the BROWSABLE category.
        if (forgotPasswordText != null) {
            forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
            Spannable spans = (Spannable) forgotPasswordText.getText();
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse("https://www.cloudapp.example/user/forgot_password"));
                    startActivity (intent);
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            spans.setSpan(clickSpan, 0, spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            forgotPasswordText.setLinkTextColor(Color.argb(255, 0, 0, 238)); 
        }
        
        try {
        	Class actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
        	Constructor constructor = actionBarClass.getConstructor(Class.forName("android.content.Context"));
        	View actionBar = (View)constructor.newInstance(this);
        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	actionBar.setLayoutParams(layoutParams);
        	
        	// Moves back and confirm into the vendor widget when it exists, in the same way as the
        	// other screens.
        	LinearLayout barLayout = (LinearLayout)signInView.findViewById(R.id.action_bar_layout);
			barLayout.removeView(backButton);
			barLayout.removeView(signInConfirmButton);
        	Method addButton = actionBar.getClass().getMethod("addButton", android.widget.Button.class);
        	addButton.invoke(actionBar, backButton);
        	addButton.invoke(actionBar, signInConfirmButton);
			barLayout.addView(actionBar);
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}

        return signInView;
    }

    private View getSignUpView() {
        // Builds the sign-up form. The key action on each field moves focus in turn from name to
        // email to password to re-entered password, and the confirm button starts a background
        // sign-up.
        View signUpView = mLayoutInflater.inflate(R.layout.intro_signup_view, null);

        final EditText signUpNameEdit = (EditText) signUpView.findViewById(R.id.signup_name_edit);
        final EditText signUpEmailEdit = (EditText) signUpView.findViewById(R.id.signup_email_edit);
        final EditText signUpPasswordEdit = (EditText) signUpView.findViewById(R.id.signup_password_edit);
        final EditText signUpConfirmPasswordEdit = (EditText) signUpView.findViewById(R.id.signup_reenter_password_edit);
        final Button signUpConfirmButton = (Button) signUpView.findViewById(R.id.signup_confirm_button);
        final Button backButton = (Button) signUpView.findViewById(R.id.back_button);
        
        // A tap on the form's background hides the soft keyboard.
        signUpView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        signUpNameEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same rule as on the sign-in form: it acts only when a KeyEvent is present and
                // the sign-up screen is current; otherwise it returns false.
                return event != null &&  mCurrentViewId == SIGN_UP_VIEW_ID ? 
                        mCurrentView.findViewById(R.id.signup_email_edit).requestFocus() : false;
            }
        });

        signUpEmailEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return event != null &&  mCurrentViewId == SIGN_UP_VIEW_ID ? 
                        mCurrentView.findViewById(R.id.signup_password_edit).requestFocus() : false;
            }
        });

        signUpPasswordEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return event != null &&  mCurrentViewId == SIGN_UP_VIEW_ID ? 
                        mCurrentView.findViewById(R.id.signup_reenter_password_edit).requestFocus() : false;
            }
        });
        
        signUpConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The two passwords are not compared here; both go to the service's signup call,
                // and its error string comes back as a failure.
                if(mCurrentViewId == SIGN_UP_VIEW_ID){
                    EditText signUpNameEdit = (EditText) mCurrentView.findViewById(R.id.signup_name_edit);
                    EditText signUpEmailEdit = (EditText) mCurrentView.findViewById(R.id.signup_email_edit);
                    EditText signUpPasswordEdit = (EditText) mCurrentView.findViewById(R.id.signup_password_edit);
                    EditText signUpReenterPasswordEdit = (EditText) mCurrentView.findViewById(R.id.signup_reenter_password_edit);
                    String name = signUpNameEdit.getText().toString();
                    String email = signUpEmailEdit.getText().toString();
                    String passwd = signUpPasswordEdit.getText().toString();
                    String confirmPasswd = signUpReenterPasswordEdit.getText().toString();
                    // SignUpHandler dismisses this dialog whatever the outcome.
                    showProgress (R.string.dialog_intro_signup_message);
                    new Thread (new SignUpThreader(name, email, passwd, confirmPasswd)).start();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back leads to the sign-up terms screen, matching onKeyDown.
                setContentViewId(LEGAL_SIGNUP_SCREEN_ID);
                mCurrentViewId = LEGAL_SIGNUP_SCREEN_ID;
            }
        });
        
        // Both password fields are given the default typeface.
        signUpPasswordEdit.setTypeface(Typeface.DEFAULT);
        signUpConfirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        
        try {
        	Class actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
        	Constructor constructor = actionBarClass.getConstructor(Class.forName("android.content.Context"));
        	View actionBar = (View)constructor.newInstance(this);
        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	actionBar.setLayoutParams(layoutParams);
        	
        	LinearLayout barLayout = (LinearLayout)signUpView.findViewById(R.id.action_bar_layout);
			barLayout.removeView(backButton);
			barLayout.removeView(signUpConfirmButton);
        	Method addButton = actionBar.getClass().getMethod("addButton", android.widget.Button.class);
        	addButton.invoke(actionBar, backButton);
        	addButton.invoke(actionBar, signUpConfirmButton);
			barLayout.addView(actionBar);
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}

        return signUpView;
    }

    private View getSignUpWelcomeView() {
        // Fills the welcome text with the user's first name and trimmed email, both fetched from
        // the service on the calling thread.
        View welcomeView = mLayoutInflater.inflate(R.layout.intro_signup_welcome_view, null);

        final Button nextButton = (Button) welcomeView.findViewById(R.id.next_button);

        // Both start empty. If a service call fails, the screen shows whatever was fetched before
        // the failure.
        String email = "";
        String username = "";
        try {
            username = getZumoService().getUsername();
            // Only use the first name
            String[] names = username.split(" ");
            if (names.length > 0) {
                username = names[0];
            }
            email = getZumoService().getUserEmail();
            // The one-part suffix is tested first. An address ending in the two-part suffix does
            // not end with the one-part one, so it reaches the second branch; either way the
            // address is cut at the last occurrence of its suffix.
            if (email.endsWith("@blur")) {
                email = email.substring(0, email.lastIndexOf("@blur"));
            } else if (email.endsWith("@blur@prod")) {
                email = email.substring(0, email.lastIndexOf("@blur@prod"));
            }
        } catch (Exception e) {
            
        }
        
        TextView titleTextView = (TextView) welcomeView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // The format result is parsed as HTML, so markup in the resource string is rendered.
            titleTextView.setText(Html.fromHtml(getString(R.string.motoconnect_signup_welcome_title, username)));
        }
        
        TextView idTextView = (TextView) welcomeView.findViewById(R.id.subtitle_text);
        if (idTextView != null) {
            idTextView.setText(Html.fromHtml(getString(R.string.motoconnect_signup_welcome_message01, email)));
        }

        try {
        	Class actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
        	Constructor constructor = actionBarClass.getConstructor(Class.forName("android.content.Context"));
        	View actionBar = (View)constructor.newInstance(this);
        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	actionBar.setLayoutParams(layoutParams);
        	
        	LinearLayout barLayout = (LinearLayout)welcomeView.findViewById(R.id.action_bar_layout);
			barLayout.removeView(nextButton);
        	Method addButton = actionBar.getClass().getMethod("addButton", android.widget.Button.class);
        	addButton.invoke(actionBar, nextButton);
			barLayout.addView(actionBar);
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}

        // The next button leads to the welcome view, which runs the last setup step.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setContentViewId(WELCOME_VIEW_ID);
                mCurrentViewId = WELCOME_VIEW_ID;
            }
        });

        return welcomeView;
    }

    private View getWelcomeView() {
        // Shows the trimmed email, and its button finishes setup: it starts the tabs at once if
        // the server is known, or otherwise asks the service to check the root folder and waits
        // for the outcome.
        View welcomeView = mLayoutInflater.inflate(R.layout.intro_welcome_view, null);

        final Button lastStepButton = (Button) welcomeView.findViewById(R.id.next_button);

        String email = "";
        try {
            // Email is trimmed with the same suffix rules as the sign-up welcome screen. Any
            // exception leaves it as the empty string or the untrimmed value.
            email = getZumoService().getUserEmail();
            if (email.endsWith("@blur")) {
                email = email.substring(0, email.lastIndexOf("@blur"));
            } else if (email.endsWith("@blur@prod")) {
                email = email.substring(0, email.lastIndexOf("@blur@prod"));
            }
        } catch (Exception e) {
            
        }
        
        TextView idTextView = (TextView) welcomeView.findViewById(R.id.id_message);
        if (idTextView != null) {
            idTextView.setText(Html.fromHtml(getString(R.string.motoconnect_setup_usb_step2_message, email)));
        }

        lastStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A server already seen, through the broadcast or an earlier callback, skips the
                // check.
                if (hasSeenServer) {
                    startTabActivity();
                } else {
                    // Dismissed by LastStepHandler, which every path below ends up messaging.
                    showProgress (R.string.dialog_verifying_install);
                    try {
                        // This callback runs on a binder thread, so it posts to LastStepHandler
                        // instead of touching views. A cancel counts as a failure. On success the
                        // server is marked seen only if the service reports the user as set up; in
                        // every case one message is sent, and the handler picks between the tabs
                        // and the try-again alert.
                        IZumoServiceCallback callback = new IZumoServiceCallback.Stub() {
                            @Override 
                            public void onTaskWasCancelled () {
                                onTaskDidFinish(false);
                            }
                                
                            @Override
                            public void onTaskDidFinish (boolean success) {
                                final Message message = new Message();
                                if(!success){
                                    mLastStepHandler.sendMessage(message);
                                }
                                else{
                                    try {
                                        if (getZumoService().isUserSetup()) {
                                            hasSeenServer = true;
                                            mLastStepHandler.sendMessage(message);
                                            return;
                                        }
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "Error checking server count.", e);
                                    }
                                    mLastStepHandler.sendMessage(message);                                  
                                }
                            }
                        };
                        // Returns whether an update was started; only then is the callback
                        // expected to report.
                        boolean willUpdate = getZumoService().
                                updateFileIfNecessary(getZumoService().getSuperRoot(), callback);
                        // No update was started, so try once more after a short delay
                        if (!willUpdate) {
                            // Retries once after 2500 ms. If the retry again starts no update, or
                            // throws, a message is sent directly so the progress dialog is
                            // dismissed and the handler decides.
                            mLastStepHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        boolean willUpdate = getZumoService().
                                                updateFileIfNecessary(getZumoService().getSuperRoot(), callback);
                                        if (!willUpdate) {
                                            mLastStepHandler.sendMessage(new Message());
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error trying to update super root", e);
                                        // Null after onDestroy, in which case nothing is sent.
                                        if (mLastStepHandler != null) {
                                            mLastStepHandler.sendMessage(new Message());
                                        }
                                    }
                                }}, 2500);
                        }
                    } catch (Exception e) {
                        // Any failure sends the message directly, which dismisses the progress and
                        // shows the try-again alert unless the server was already seen.
                        Log.e(TAG, "Error trying to update super root", e);
                        if (mLastStepHandler != null) {
                            mLastStepHandler.sendMessage(new Message());
                        }
                    }
                }
            }
        });

        try {
        	Class actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
        	Constructor constructor = actionBarClass.getConstructor(Class.forName("android.content.Context"));
        	View actionBar = (View)constructor.newInstance(this);
        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	actionBar.setLayoutParams(layoutParams);
        	
        	LinearLayout barLayout = (LinearLayout)welcomeView.findViewById(R.id.action_bar_layout);
			barLayout.removeView(lastStepButton);
        	Method addButton = actionBar.getClass().getMethod("addButton", android.widget.Button.class);
        	addButton.invoke(actionBar, lastStepButton);
			barLayout.addView(actionBar);
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}

        return welcomeView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored so that restoreSavedInstanceState in onCreate can bring back the same screen
        // after the activity is recreated.
        savedInstanceState.putInt(INSTANCE_STATE_CURRENT_VIEW_ID_KEY, mCurrentViewId);
    }
    
    /**
     * Bundle.getInt returns 0 for a missing key, and 0 is mapped to intro screen 1. Example: a
     * bundle saved on the sign-up view restores 6, while an empty bundle gives 1.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentViewId = savedInstanceState.getInt(INSTANCE_STATE_CURRENT_VIEW_ID_KEY);
            if (mCurrentViewId == 0) {
                mCurrentViewId = INTRO_SCREEN_1_ID;
            }
        } else {
            mCurrentViewId = INTRO_SCREEN_1_ID;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // All dialog creation and preparation go through DialogManager, which holds the title,
        // message and listeners set before showDialog.
        return DialogManager.createDialog(this, id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        DialogManager.prepareDialog(this, id, dialog);
    }

    /*
     * The following methods enable the logout menu option, which is only
     * available from the welcome view.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One logout item is added. onPrepareOptionsMenu hides the menu on every screen except the
        // welcome view, and onOptionsItemSelected does not check the item id because this is the
        // only item.
        menu.add(0, 0, 0, getResources().getString(R.string.logout)).setIcon(R.drawable.ic_menu_sign_out);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Title, message and confirm listener must be set in DialogManager before createDialog
        // builds the query dialog.
        DialogManager.setTitle(this, R.string.dialog_change_user_title);
        DialogManager.setMessage(this, R.string.dialog_change_user_message);
        
        DialogManager.setQueryClickListener(
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // finish runs only if signout succeeds; on an exception the activity stays
                        // open and the error is logged.
                        getZumoService().signout();
                        finish();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not log out of ZumoService", e);
                    }
                }
        });

        
        // Built directly instead of through showDialog, so its message can be replaced with the
        // version formatted with the email.
        AlertDialog d = (AlertDialog)DialogManager.createDialog(this, DialogType.QUERY.ordinal());
        // Set the body to the new one
        String email = "";
        try {
            email = getZumoService().getUserEmail();
            if (email.endsWith("@blur")) {
                email = email.substring(0, email.lastIndexOf("@blur"));
            } else if (email.endsWith("@blur@prod")) {
                email = email.substring(0, email.lastIndexOf("@blur@prod"));
            }
        } catch (Exception e) {
        }
        
        d.setMessage(Html.fromHtml(getString(R.string.dialog_change_user_message, email)));
        d.show();
        // AlertDialog buttons exist only once the dialog is shown, so the button is relabelled
        // after show.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.dialog_change_user_ok_button);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu from showing; true only on the welcome view.
        return mCurrentViewId == WELCOME_VIEW_ID;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by default when on intro screen 1 or when signed in. Otherwise it walks
        // one step back: terms screens and sign in go to intro 2, sign up goes to the sign-up
        // terms screen, and intro 2 goes to intro 1. Example: on the sign-up view, back shows the
        // sign-up terms screen and the key is consumed.
        boolean consumed = true;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If we are authenticated, we just bubble up the back key.
            boolean isAuthenticated = false;
            try {
                // The service may not be bound yet, so a null check guards the call. A
                // RemoteException leaves isAuthenticated false.
                if (getZumoService() != null && getZumoService().isAuthenticated()) {
                    isAuthenticated = true;
                } else {
                    isAuthenticated = false;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to check authentication status", e);
            }
            
            if (mCurrentViewId == INTRO_SCREEN_1_ID || isAuthenticated) {
                consumed = super.onKeyDown(keyCode, event);
            } else {
                if (mCurrentViewId == LEGAL_SIGNIN_SCREEN_ID || mCurrentViewId == LEGAL_SIGNUP_SCREEN_ID) {
                    setContentViewId(INTRO_SCREEN_2_ID);
                } else if (mCurrentViewId == SIGN_IN_VIEW_ID) {
                    setContentViewId(INTRO_SCREEN_2_ID);
                } else if (mCurrentViewId == SIGN_UP_VIEW_ID) {
                    setContentViewId(LEGAL_SIGNUP_SCREEN_ID);
                } else if (mCurrentViewId == INTRO_SCREEN_2_ID) {
                    setContentViewId(INTRO_SCREEN_1_ID);
                } else {
                    // The sign-up welcome view and any unknown id fall back to the default
                    // behavior.
                    consumed = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }
    
    /**
     * Runs on the main thread. Each outcome first dismisses the sign-in progress dialog.
     */
    class SignInHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            dismissProgress();

            switch(msg.what) {
                case SIGN_IN_SUCCESS:
                    Log.i(TAG, "Sign in succeeded.");
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // On success it hides the keyboard, then uses the same update-and-callback
                    // check as the welcome button. A set-up user goes through LastStepHandler to
                    // the tabs; any other outcome shows the welcome view.
                    inputMethodManager.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
                    showProgress (R.string.dialog_checking);
                    try {
                        IZumoServiceCallback callback = new IZumoServiceCallback.Stub() {
                            @Override 
                            public void onTaskWasCancelled () {
                                onTaskDidFinish(false);
                            }
                                
                            @Override
                            public void onTaskDidFinish (boolean success) {
                                if(!success){
                                    // The callback runs off the main thread, so the view change
                                    // goes through runOnUiThread.
                                    runOnUiThread (new Runnable() { 
                                        @Override 
                                        public void run () {
                                            dismissProgress();
                                            setContentViewId (WELCOME_VIEW_ID); 
                                        }
                                    });
                                }
                                else{
                                    try {
                                        if (getZumoService().isUserSetup()) {
                                            // LastStepHandler dismisses the checking dialog and
                                            // starts the tabs.
                                            hasSeenServer = true;
                                            mLastStepHandler.sendMessage(new Message());
                                            return;
                                        }
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "Error checking server count.", e);
                                    }
                                    
                                    runOnUiThread (new Runnable() { 
                                        @Override 
                                        public void run () {
                                            dismissProgress();
                                            setContentViewId (WELCOME_VIEW_ID); 
                                        }
                                    });
                                }
                            }
                        };
                        // The return value is ignored here. If no update starts, the checking
                        // dialog stays up until the callback fires, if it ever does.
                        getZumoService().updateFileIfNecessary(getZumoService().getSuperRoot(), callback);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while getting local server info", e);
                        runOnUiThread (new Runnable() { 
                            @Override 
                            public void run () {
                                dismissProgress();
                                setContentViewId (WELCOME_VIEW_ID); 
                            }
                        });
                    }
                    break;
                case SIGN_IN_FAILURE:
                    Log.i(TAG, "Sign in failed.");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signin_failed_title);
                    // Passes the Message itself, whose obj holds the error string from the
                    // service. Unlike the other alerts here, DialogManager is reset after showing
                    // this one.
                    DialogManager.setMessage(msg);
                    DialogManager.setIcon(R.drawable.ic_dialog_alert);
                    DialogManager.showDialog(ZumoMainActivity.this, DialogManager.DialogType.ALERT);
                    DialogManager.reset();
                    break;
                case SIGN_IN_OFFLINE:
                    Log.i(TAG, "User is offline");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signin_no_connection_title);
                    // The app name fills in the offline message.
                    DialogManager.setMessage(ZumoMainActivity.this, R.string.dialog_signin_no_connection_message, ZumoDroid.getInstance().getAppName());
                    DialogManager.showDialog(ZumoMainActivity.this, DialogManager.DialogType.ALERT);
                    break;
                default: 
                    break;
            }
        }
    }
    
    /**
     * Runs the blocking sign-in call off the main thread and posts one Message with the outcome. A
     * null result means success, the literal "offline" means offline, and any other string is the
     * failure reason. A RemoteException is reported as offline.
     */
    class SignInThreader implements Runnable {
        private final String mEmail;
        private final String mPassword;
        public SignInThreader(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public void run() {
            Message msg = new Message();
            try {
                String results = getZumoService().signinWithBlur(null, mEmail, mPassword, null, mEmail, null, null);
                if (results == null) {
                    msg.what = SIGN_IN_SUCCESS;
                    msg.obj = mEmail;
                } else if (results.equals("offline")) {
                    msg.what = SIGN_IN_OFFLINE;
                } else {
                    msg.what = SIGN_IN_FAILURE;
                    msg.obj = results;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error while signing in", e);
                msg.what = SIGN_IN_OFFLINE;
            }

            // The handler is null after onDestroy, and the result is then dropped.
            if (mSignInHandler != null) {
                mSignInHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Runs on the main thread and dismisses the sign-up progress first. Success hides the keyboard
     * and shows the sign-up welcome screen; failure and offline show alerts.
     */
    class SignUpHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            switch(msg.what) {
                case SIGN_UP_SUCCESS:
                    Log.i(TAG, "Sign up succeeded.");
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
                    setContentViewId(SIGN_UP_WELCOME_VIEW_ID);
                    break;
                case SIGN_UP_FAILURE:
                    Log.i(TAG, "Sign up failed.");
                    DialogManager.setIcon(R.drawable.ic_dialog_alert);
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signup_failed_title);
                    // As on the sign-in side, the Message's obj carries the error string shown in
                    // the dialog.
                    DialogManager.setMessage(msg);
                    DialogManager.showDialog(ZumoMainActivity.this, DialogManager.DialogType.ALERT);
                    break;
                case SIGN_UP_OFFLINE:
                    Log.i(TAG, "User is offline");
                    DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_signin_no_connection_title);
                    DialogManager.setMessage(ZumoMainActivity.this, R.string.dialog_signin_no_connection_message, 
                            ZumoDroid.getInstance().getAppName());
                    DialogManager.showDialog(ZumoMainActivity.this, DialogManager.DialogType.ALERT);
                    break;
                default: 
                    break;
            }
        }
    }
    
    /**
     * Runs the blocking signup call off the main thread. The result follows the same contract as
     * SignInThreader: a null error is success, "offline" or a RemoteException is offline, and any
     * other string is a failure.
     */
    class SignUpThreader implements Runnable {
        private final String mName;
        private final String mEmail;
        private final String mPassword;
        private final String mConfirmPassword;
        
        public SignUpThreader(String name, String email, String password, String confirmPassword) {
            mName = name;
            mEmail = email;
            mPassword = password;
            mConfirmPassword = confirmPassword;
        }
        
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // All four strings go to the service unchanged.
                String error = getZumoService().signup(mName, mEmail, mPassword, mConfirmPassword);
                if (error == null) {
                    msg.what = SIGN_UP_SUCCESS;
                    msg.obj = mEmail;
                } else if (error.equals("offline")){
                    Log.e(TAG, "Could not connect");
                    msg.what = SIGN_UP_OFFLINE;
                } else {
                    msg.what = SIGN_UP_FAILURE;
                    msg.obj = error;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error while signing up user", e);
                msg.what = SIGN_UP_OFFLINE;
            }
            // Dropped if onDestroy has already nulled the handler.
            if (mSignUpHandler != null) {
                mSignUpHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Handler that runs between registration & welcome screen
     */
    class LastStepHandler extends Handler {
        /**
         * The message's content is ignored; only hasSeenServer decides. Otherwise an alert names
         * the app and the step still to do, and its neutral button is relabelled "try again" after
         * show, when the button exists.
         */
        @Override
        public void handleMessage(Message msg) {

            // Dismisses the "verifying" or "checking" progress left by the path that sent this
            // message.
            dismissProgress();
            if (hasSeenServer) {
                startTabActivity();
            } else {
                String appName = ZumoDroid.getInstance().getAppName();
                
                DialogManager.setIcon(R.drawable.ic_dialog_alert);
                DialogManager.setTitle(ZumoMainActivity.this, R.string.dialog_intro_last_step_title, appName);
                DialogManager.setMessage(ZumoMainActivity.this, R.string.dialog_intro_last_step_message, 
                        appName, appName);
                
                AlertDialog d = (AlertDialog)DialogManager.createDialog(ZumoMainActivity.this, 
                        DialogManager.DialogType.ALERT.ordinal());
                d.show();
                d.getButton(AlertDialog.BUTTON_NEUTRAL).setText(R.string.motoconnect_setup_try_again);
            }
        }
    }
    
    /**
     * Blocks only when the build settings ask for it and the device is not in the supported list.
     * The dialog's action dismisses it and finishes the activity, and the false result stops
     * realStart.
     */
    private boolean checkIfSupportedDevice() {

        boolean shouldContinue = true;

        if (BuildSettings.shouldBlockUnsupportedDevices() && !DeviceUtils.isSupportedZumoCastDevice ()) {

            Log.e(TAG, String.format("Not supported device, product: %s, device: %s", Build.PRODUCT,
                    Build.DEVICE));

            // show a dialog to inform user the device is not supported
            DialogManager.setTitle(ZumoMainActivity.this, R.string.intro_unsupported_device_title);
            // The brand domain fills the unsupported-device message.
            DialogManager.setMessage(ZumoMainActivity.this, R.string.intro_unsupported_device_message, BrandSettings.getDomain ());
            DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ZumoMainActivity.this.finish();
                }
            });

            DialogManager.showDialog(ZumoMainActivity.this, DialogManager.DialogType.ALERT_WITH_ACTION);

            shouldContinue = false;
        }

        return shouldContinue;
    }
    
    /**
     * The check-and-set under the lock means concurrent or repeated callers launch the tabs only
     * once per instance.
     */
    private void startTabActivity() {
        synchronized (this) {
            if (hasStartedTabActivity) {
                return;
            }
            hasStartedTabActivity = true;
        }
        
        Intent intent = new Intent (ZumoMainActivity.this, ZumoTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Started for a result so that onActivityResult finishes this activity when the tab
        // activity returns.
        startActivityForResult(intent, 1);
        
        // Set up the transfer queue with a link to the TransferListActivity.
        Intent intent1 = new Intent(ZumoDroid.getInstance(), TransferListActivity.class);
        // A PendingIntent for TransferListActivity, with request code 0 and no flags, built on the
        // application context so it does not hold this activity.
        final PendingIntent transferListPendingIntent = PendingIntent.getActivity (ZumoDroid.getInstance(),
                0, intent1, 0);

        try {
            // The transfer queue is set up with the "PROGRESSBAR" key and linked to the transfer
            // list. A failure is logged and does not stop the tabs from starting.
            getZumoService().setupTransferQueue(null, "PROGRESSBAR", transferListPendingIntent, false);
        } catch (RemoteException e) {
            Log.e(TAG, "Could not set up transfer queue", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, whatever its code, closes this activity; the only activity started for a
        // result here is the tab activity.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only between
        // resume and pause.
        unregisterReceiver(setupReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action string comes from the application, so the receiver matches whatever
        // notification it names.
        registerReceiver(setupReceiver, new IntentFilter(ZumoDroid.getInstance().getSetupStatusCompleteNotification()));
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the window goes away.
        dismissProgress();

        // close access to objects used in the activity
        mCurrentView = null;
        mCurrentViewId = INTRO_SCREEN_1_ID;
        // Nulling the handlers makes worker threads and callbacks that finish later skip their
        // messages where they check for null, and stops realStart from touching the splash timer.
        mSignUpHandler = null;
        mSignInHandler = null;
        mLastStepHandler = null;
        mSplashTimerHandler = null;
        super.onDestroy();
    }
}
