/*
 * Draws a board game, turns taps into moves and runs the computer's reply on a background thread.
 * A tap goes through onTouchEvent to clickOnBoard, which applies the player's move through
 * mainActivity, stops the player's clock and sets the model to COMTHINK before starting a thread.
 * That thread calls comMove and then posts comMoveDone back through mHandler, where the side to
 * move is switched, the outcome checked and the board redrawn. The view and MainActivity share the
 * board, the selection, the move list and the status through model. A half-second timer thread
 * refreshes the elapsed-time text and stores it in preferences, and after a win the score can be
 * posted to a server and to a Facebook feed.
 */
package th.co.fenmeren.pocketm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainView extends View {

	/**
	 * Set to true just before mFacebook.authorize runs; FacebookSessionListener sets it back to
	 * false whether authorization succeeds or fails.
	 */
	public boolean callFacebookAuthorize = false;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permission requested at authorization so postScoreToFacebook can write to the user's feed.
	 */
	private String[] mPermissions = new String[] { "publish_stream" };

	public Facebook mFacebook;
	/**
	 * Both roles use the same listener class; the constructor registers them with SessionEvents.
	 */
	SessionEvents.AuthListener authListener = new FacebookSessionListener();
	SessionEvents.LogoutListener logoutListener = new FacebookSessionListener();
	public MainActivity mainActivity = null;
	ChessModel model = null;
	Bitmap grid;
	Bitmap pieces;
	/**
	 * Defaults only; onMeasure replaces all four values from the display size before anything is
	 * drawn.
	 */
	public int PIECE_W = 40;
	public int PIECE_H = 45;
	public int GRIDSIZE = 40;
	/**
	 * Negative, so each piece image, taller than its square, is drawn lifted upward by this many
	 * pixels.
	 */
	int SHIFT_PIECE = -12;
	
	String thinkingTimeText = "0:00";
	String status;


	/**
	 * Position snapshot copied by copyBoard, indexed row * 8 + column, where NONE (0) marks an
	 * empty square.
	 */
	int[] Board = new int[64];
	/**
	 * The player's clock: accumulated milliseconds over finished turns.
	 */
	long totalThinkingTime = 0;
	/**
	 * elapsedRealtime when the player's current turn began, or 0 while the clock is stopped.
	 */
	long startThinkingTimestamp = 0;
	/**
	 * Total at the start of the current turn, so the running display is now - start + this value.
	 */
	long lastMoveThinkingTime = 0;

	Context mContext;

	/**
	 * sendScoreToServer uses this base unless the system property pocketm.server is set.
	 */
	public static final String CHESSSERVER = "https://score-server.example/";

	/**
	 * This file holds only the timer total; level, name and the Facebook choice come from the
	 * default preferences.
	 */
	public final static String PREFS_NAME = "PocketMPref";

	long mStartTime = 0;
	Thread tUpdate;
	/**
	 * Created on the constructing thread, so comMoveDone posted from the search thread runs there.
	 */
	final Handler mHandler = new Handler();
	private Handler mUpdateTimeHandler = new Handler();
	int NONE = 0;
	/**
	 * Pixel offset of the board grid inside the view; onMeasure sets it and clickOnBoard subtracts
	 * it from taps.
	 */
	int Top = 20;
	int Left = 0;

	int StatusTop = 0;

	/**
	 * Posted every half second by tUpdate; works out the time to show. Example: start 10,000, last
	 * 65,000, now 40,000 gives 30,000 + 65,000 = 95,000 ms, shown as 1:35.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			
			long thinkingTime = 0;
			if ((startThinkingTimestamp == 0) || (mainActivity.treeState() == model.WHITEWIN) || (mainActivity.treeState() == model.BLACKWIN)) {
				// Timer not running or game ended
				thinkingTime = totalThinkingTime;
			} else {
				long currentTime = SystemClock.elapsedRealtime();
				// If the clock has not moved past the start, the start is reset to now and the
				// time for this tick stays 0.
				if (currentTime - startThinkingTimestamp > 0) {
					thinkingTime = currentTime - startThinkingTimestamp + lastMoveThinkingTime;
				} else {
					startThinkingTimestamp = currentTime;
				}
				if (thinkingTime < 0) thinkingTime = lastMoveThinkingTime;
				
				// Save preference
				SharedPreferences settings = mainActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("totalThinkingTime", thinkingTime);

				// Commit edits
				editor.commit();
			}
			
			thinkingTimeText = String.format("%d:%02d",  thinkingTime / 1000 / 60, thinkingTime / 1000 % 60);
			invalidate();
		}
	};

	
	
	/**
	 * Portrait screens, and any screen under 800 px wide, fit the board to the width; wider
	 * landscape screens fit it to the measured height. Example width 480: PIECE_W 60, PIECE_H 67,
	 * SHIFT_PIECE (int)(-20.1) + 1 = -19, Top 30, StatusTop 540.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int height = getMeasuredHeight();
		int width = getMeasuredWidth();

		if ((displaymetrics.widthPixels<800) || (displaymetrics.widthPixels <= displaymetrics.heightPixels)) {
			grid = getBitmap(getResources(), "grid", displaymetrics.widthPixels,	displaymetrics.widthPixels);

			PIECE_W = displaymetrics.widthPixels / 8;
			PIECE_H = (int) (PIECE_W * 1.125);
			SHIFT_PIECE = (int) (-PIECE_H * 0.3) + 1;

			Top = (int) (PIECE_W * 0.5);
			Left = 0;
			StatusTop = Top + Top + PIECE_W * 8;

			pieces = getBitmap(getResources(), "pieces2", PIECE_W * 14, PIECE_H);
		} else {
			// Landscape
			PIECE_W = height / 8;
			PIECE_H = (int) (PIECE_W * 1.125);
			SHIFT_PIECE = (int) (-PIECE_H * 0.3) + 1;

			// The grid is shrunk by the lift on both sides so lifted pieces in the top row stay
			// inside the view. Height 480 gives shift -19 and gridsize 442.
			int gridsize = height + SHIFT_PIECE*2;

			// Grid shrunk by the piece shift
			grid = getBitmap(getResources(), "grid", gridsize,	gridsize);
			
			// Piece sizes are computed again from the shrunk grid so squares match its cells: 442
			// / 8 = 55, PIECE_H 61, SHIFT_PIECE -17.
			PIECE_W = gridsize / 8;
			PIECE_H = (int) (PIECE_W * 1.125);
			SHIFT_PIECE = (int) (-PIECE_H * 0.3) + 1;

			
			Top = (int) (PIECE_W * 0.5);
			Left = (width - gridsize) / 2;
			StatusTop = Top + PIECE_W * 8;

			// The piece strip holds 14 images side by side, each PIECE_W wide; onDraw picks one by
			// column.
			pieces = getBitmap(getResources(), "pieces2", PIECE_W * 14, PIECE_H);
		}
		// One cell size serves tap mapping in clickOnBoard and square placement in onDraw.
		GRIDSIZE = PIECE_W;
	}

	/**
	 * Finds the drawable id by name through reflection on R.drawable, decodes it and scales it
	 * with a matrix to exactly width by height. A failed lookup is logged and leaves the id at 0.
	 */
	public Bitmap getBitmap(Resources resources,
			String bitmapName, int width, int height) {
		int fieldValue = 0;
		try {
			fieldValue = getFieldValue(bitmapName, R.drawable.class);
		} catch (Exception e) {
			Log.e("getBitmap", "Cannot read field value", e);
		}

		// Get image
		Bitmap _bitmapPreScale = BitmapFactory.decodeResource(resources,
				fieldValue);

		// Scale image
		int oldWidth = _bitmapPreScale.getWidth();
		int oldHeight = _bitmapPreScale.getHeight();
		float scaleWidth = ((float) width) / oldWidth;
		float scaleHeight = ((float) height) / oldHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(_bitmapPreScale, 0, 0,
				oldWidth, oldHeight, matrix, true);
	}

	public int getFieldValue(String name, Class obj)
			throws NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {
		Field field = obj.getDeclaredField(name);
		// R.drawable fields are static, so the object argument is ignored by getInt.
		return field.getInt(obj);
	}

	/**
	 * Restores the saved total; when it is nonzero the clock restarts now with
	 * lastMoveThinkingTime equal to the total, so the update task keeps counting from there.
	 */
	public void setElapsedTime() {
		// Retrieve preferences
		SharedPreferences settings = mainActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		totalThinkingTime = settings.getLong("totalThinkingTime", 0);
		if (totalThinkingTime < 0) totalThinkingTime = 0;
		if (totalThinkingTime != 0) {
			startThinkingTimestamp = SystemClock.elapsedRealtime();
			lastMoveThinkingTime = totalThinkingTime;

			thinkingTimeText = String.format("%d:%02d",  totalThinkingTime / 1000 / 60, totalThinkingTime / 1000 % 60);
		}
	}
	
	/**
	 * Makes network requests on the calling thread and uses totalThinkingTime, which clickOnBoard
	 * last updated on the player's winning move. Any exception is printed and not rethrown.
	 */
	public void postScoreToFacebook() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getBaseContext());
		String level = prefs.getString("level", "2");
		
		String thinkingTimeText = String.format("%d:%02d",  totalThinkingTime / 1000 / 60, totalThinkingTime / 1000 % 60);
		try {
			mFacebook.request("me");
			Bundle parameters = new Bundle();
			parameters.putString("picture", "http://images.example/content/pocketm72x72.png");
			parameters.putString("link", "http://fanpage.example/");
			parameters.putString("name", "PocketM หมากรุกไทยบน Android");
			parameters.putString("caption", "I just beat PocketM level " + level + " in " + thinkingTimeText + " minutes");
			parameters.putString("description", " ");
			String response = mFacebook.request("me/feed", parameters, "POST");
			Log.d("PocketM Facebook", "got response: " + response);
			if (response == null || response.equals("") ||
					response.equals("false")) {
				Log.v("Error", "Blank response");
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public void showNewGameAlert(String _text) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

		alert.setTitle("Start new game?");
		if (_text != "")
			alert.setMessage(_text);

		// The stored timer is cleared as well, so a restart does not restore the old game's time.
		alert.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Reset timer
						SharedPreferences settings = mainActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong("totalThinkingTime", 0);

						// Commit edits
						editor.commit();
						
						newGame();
						model.save();
					}
				});

		alert.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		alert.show();
	}	

	/**
	 * Forwards the login dialog's outcome to SessionEvents, which calls the registered
	 * FacebookSessionListener; a cancel counts as a login error.
	 */
	private final class FacebookLoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Completes the flow begun in showSendScorePrompt: after a successful login the session is
	 * stored and the score posted.
	 */
	private class FacebookSessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			SessionStore.save(mFacebook, mContext);
			postScoreToFacebook();
			callFacebookAuthorize = false;
		}

		public void onAuthFail(String error) {
			callFacebookAuthorize = false;
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			SessionStore.clear(mContext);
		}
	}

	
	/**
	 * Sends a form-encoded POST to the base URL plus score/ with name, device id, version, device
	 * description, level, time and move list. It runs on the background thread started by the Send
	 * button; network errors are only printed.
	 */
	public void sendScoreToServer() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(System.getProperty("pocketm.server", CHESSSERVER) + "score/");
        String imei = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager)
                    mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mTelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE
        	
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getBaseContext());
    		String level = prefs.getString("level", "2");
    		String name = prefs.getString("name", "");

        	
            // The capacity is only a starting size; the list grows to seven pairs.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("name", name));
            nameValuePairs.add(new BasicNameValuePair("deviceid", imei));
            nameValuePairs.add(new BasicNameValuePair("gameversion", "Android-1.3.5"));
            nameValuePairs.add(new BasicNameValuePair("device", "Android-" + Build.VERSION.RELEASE + "-" + Build.BRAND + " " + Build.MODEL + "-" + Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("level", level));
            // Whole seconds, truncated: 95,400 ms is sent as 95.
            nameValuePairs.add(new BasicNameValuePair("time", String.valueOf((int) (totalThinkingTime / 1000))));
            nameValuePairs.add(new BasicNameValuePair("movelist", mainActivity.getMoveListString()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpclient.execute(httppost);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
	}
	
	
    /**
     * Holds the checkbox state while the score dialog is open; saved to preferences when Send is
     * pressed.
     */
    boolean postToFacebook;
    
	/**
	 * Shown by comMoveDone on a white win; prefills the name and Facebook choice from the default
	 * preferences.
	 */
	public void showSendScorePrompt() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

		alert.setTitle("You Win! Publish your score?");
		alert.setMessage("Please enter your name");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getBaseContext());
		String name = prefs.getString("name", "");		
		postToFacebook = prefs.getBoolean("postToFacebook", true);
		


		// Inflate the send-score layout
		LayoutInflater factory = LayoutInflater.from(mainActivity);
		final View dialogLayout = factory.inflate(R.layout.send_score, null);
		
		// Restore the saved Facebook choice
		CheckBox checkFacebook = (CheckBox) dialogLayout.findViewById(R.id.check_facebook);
		checkFacebook.setChecked(postToFacebook);
		// Keeps postToFacebook equal to the checkbox, so the Send handler reads the latest choice.
		checkFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton paramCompoundButton,
					boolean isChecked) {
				postToFacebook = isChecked;
			}
		});
		
		final EditText input = (EditText) dialogLayout.findViewById(R.id.playerName);
		input.setText(name);
		alert.setView(dialogLayout);
		

	    alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	        String value = input.getText().toString();
	        // Remember name and Facebook choice
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("name", value);
			editor.putBoolean("postToFacebook", postToFacebook);
			editor.commit();
	        
			
	        
	     		
			// The server post runs on its own thread, independent of the Facebook post below.
			Runnable sendScoreTask = new Runnable() {
				public void run() {
			  		sendScoreToServer();
				}
			};
			Thread thread = new Thread(null, sendScoreTask, "Background");
			thread.start();
			
				
	        // With a valid session the score is posted at once; otherwise the post waits for
	        // onAuthSucceed after login.
	        if (postToFacebook) {
	        	if (mFacebook.isSessionValid()) {
	        		postScoreToFacebook();
	        	} else {
					callFacebookAuthorize = true;
	        		mFacebook.authorize(mainActivity, mPermissions, new FacebookLoginDialogListener());
	        	}
	        }
			
	      }
	    });

	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	      }
	    });

	    alert.show();
	}
	
	public MainView(Context context) {
		super(context);
	}

	/**
	 * Restores the timer before the update thread starts, so its first tick already shows the
	 * restored time, then restores the Facebook session and registers the listeners.
	 */
	public MainView(Context context, MainActivity _mainActivity, ChessModel _model) {
		this(context); //call the previous constructor

		mContext = context;
		
		mainActivity = _mainActivity;
		model = _model;
		status = "Your turn";

		if (mainActivity.treeState() == model.WHITEWIN
				|| mainActivity.treeState() == model.BLACKWIN)
			setStatus("Game finished");


		// Set elapsed time
		setElapsedTime();
		
		// Start thread for update time
        tUpdate = new Thread() {
        	// Each pass sleeps half a second and posts mUpdateTimeTask to the handler created with
        	// this view.
        	public void run() {
        	    try {
        	    	// Loop until MainActivity.onDestroy interrupts the thread
        	        while (true) {
        	            sleep(500); // 1/2 seconds
        	            mUpdateTimeHandler.post(mUpdateTimeTask);
        	        }
        	    } catch (InterruptedException e) {
        	    	e.printStackTrace();
        	    }
        	}
        };
		tUpdate.start(); // Start update thread
		
		// Facebook
        mFacebook = new Facebook(APP_ID);
        new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, context);
        SessionEvents.addAuthListener(authListener);
		SessionEvents.addLogoutListener(logoutListener);
	}

	/**
	 * redrawBoard calls this before invalidate so onDraw works from an up-to-date snapshot.
	 */
	public void copyBoard() {
		for (int i = 0; i < 64; i++)
			Board[i] = mainActivity.pieceOnBoard(i);
	}

	public void setStatus(String _status) {
		status = _status;
	}

	/**
	 * Ignored while the computer is thinking, because the search thread is still working on the
	 * board; otherwise clears the clock, board, selection, move count and last computer move, then
	 * resets the book.
	 */
	public void newGame() {
		if (model.Status != model.COMTHINK) {
			startThinkingTimestamp = 0;
			totalThinkingTime = 0;
			lastMoveThinkingTime = 0;
			mStartTime = 0;
			mainActivity.initBoard();
			model.SelectPiece = NONE;
			model.SelectPos = -1;
			model.MoveCount = 0;
			model.ComMove = -1;
			model.save();
			
			mainActivity.bookReset();
			
			setStatus("Your turn");
			redrawBoard();
		}
	}

	/**
	 * Takes back the last two moves, newest first, so the same side is again to move. It runs only
	 * on the player's turn, with the game unfinished and at least two moves made. Example:
	 * MoveCount 5 undoes MoveList[4] and MoveList[3], leaving 3, and ComMove becomes the target of
	 * MoveList[2].
	 */
	public void undo() {
		if ((mainActivity.treeState() == model.WHITEWIN)
				|| (mainActivity.treeState() == model.BLACKWIN))
			return;

		if (model.MoveCount < 2)
			return;

		if (model.Status != model.YOURTURN)
			return;

		mainActivity.unMakeMove(model.MoveList[model.MoveCount - 1],
				0);
		mainActivity.unMakeMove(model.MoveList[model.MoveCount - 2],
				0);

		// One book step back for each move taken back, keeping the book in line with the board.
		mainActivity.bookUnmakeMove();
		mainActivity.bookUnmakeMove();
		
		model.MoveCount = model.MoveCount - 2;

		if (model.MoveCount > 0)
			model.ComMove = model.To(model.MoveList[model.MoveCount - 1]);

		model.save();

		
		mainActivity.findBestMove(2);

		mainActivity.clearHash();

		redrawBoard();
	}

	/**
	 * A tap acts when the finger goes down, and only that action is reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			clickOnBoard(x, y);

			handled = true;
			break;
		}
		default:
			break;
		}

		return handled;
	}

	public void redrawBoard() {
		copyBoard();
		invalidate();
	}

	/**
	 * Runs on the main thread after comMove. A white win leads to the score prompt and a black win
	 * to the new-game prompt. Either way the side to move is switched and saved. The player's turn
	 * starts here, so no tap or menu action reaches the board while the search thread changes it.
	 */
	final Runnable comMoveDone = new Runnable() {
		public void run() {
			model.Status = model.YOURTURN;
			if (mainActivity.treeState() == model.WHITEWIN) {
				setStatus("Game finished");
				mainActivity.setTreeWTM(model.ChangeSide(mainActivity.treeWTM()));
				model.save();
				showSendScorePrompt();
			} else if (mainActivity.treeState() == model.BLACKWIN) {
				setStatus("Game finished");
				mainActivity.setTreeWTM(model.ChangeSide(mainActivity.treeWTM()));
				model.save();
				showNewGameAlert("You lose!");
			} else {
				mainActivity.setTreeWTM(model.ChangeSide(mainActivity.treeWTM()));
				model.save();
				// After the switch this tests the player, who is now to move.
				if (mainActivity.isInCheck(mainActivity.treeWTM()) == 1) {
					new AlertDialog.Builder(mainActivity)
							.setPositiveButton("OK", null).setMessage("Check!")
							.show();
				}
				// Set timestamp
				startThinkingTimestamp = SystemClock.elapsedRealtime();
			}
			redrawBoard();
		}
	};

	/**
	 * Runs on the search thread at model.SearchDepth. A result of 0 leaves the position unchanged.
	 * The side to move is not switched here; comMoveDone does that on the main thread.
	 */
	public void comMove() {
		int Move = mainActivity.findBestMove(model.SearchDepth);
		setStatus("Your Turn");

		if (Move != 0) {
			model.AddMove(Move);

			mainActivity.makeMove(Move, mainActivity.treeWTM());

			mainActivity.bookMakeMove(Move);

			// onDraw highlights this square as the computer's last move.
			model.ComMove = model.To(Move);
		}

	}

	/**
	 * Two-tap selection: the first tap picks one of the mover's pieces, the second either picks
	 * another own piece or tries a move. Example: Top 30, Left 0, GRIDSIZE 60, tap at (130, 100)
	 * gives column 2, row 1, square 10.
	 */
	public void clickOnBoard(int _x, int _y) {
		if ((mainActivity.treeState() == model.WHITEWIN)
				|| (mainActivity.treeState() == model.BLACKWIN))
			return;

		if (model.Status == model.COMTHINK)
			return;

		int y = (_y - Top) / GRIDSIZE;
		int x = (_x - Left) / GRIDSIZE;
		// Taps beside or below the board, such as on the status text, are on no square.
		if (x < 0 || x > 7 || y < 0 || y > 7)
			return;

		// Only a piece belonging to the side to move can be selected; anything else clears the
		// selection.
		if (model.SelectPiece == NONE) {
			model.SelectPos = y * 8 + x;
			model.SelectPiece = mainActivity.pieceOnBoard(model.SelectPos);
			if (model.SelectPiece == NONE
					|| model.GetSide(model.SelectPiece) != mainActivity
							.treeWTM()) {
				model.SelectPos = -1;
				model.SelectPiece = NONE;
			}
			redrawBoard();
		} else {
			int MoveTo = y * 8 + x;
			// Tapping another of the mover's own pieces moves the selection instead of trying a
			// move.
			if ((model.GetSide(mainActivity.pieceOnBoard(MoveTo)) == mainActivity
					.treeWTM())
					&& (mainActivity.pieceOnBoard(MoveTo) != NONE)) {
				// Select other piece
				model.SelectPiece = mainActivity
						.pieceOnBoard(MoveTo);
				model.SelectPos = MoveTo;
				redrawBoard();
			} else {
				// Tapping the selected square again does nothing
				if (MoveTo != model.SelectPos) {
					int Move = mainActivity.GetMove(model.SelectPos,
							MoveTo);
					model.SelectPos = -1;

					if (mainActivity.isLegalMove(Move,
							mainActivity.treeWTM()) == 1) {

						mainActivity.makeMove(Move, mainActivity.treeWTM());

						mainActivity.bookMakeMove(Move);

						// A move that leaves the mover in check is taken back from both board and
						// book, and the turn does not pass.
						if (mainActivity.isInCheck(mainActivity.treeWTM()) == 1) {
							mainActivity.unMakeMove(Move, mainActivity
									.treeWTM());
							mainActivity.bookUnmakeMove();
							return;

						}
						// Stops the player's clock and adds this turn. Example: start 10,000, now
						// 40,000, total 65,000 becomes 95,000.
						if (startThinkingTimestamp != 0) {
							long start = startThinkingTimestamp;
							startThinkingTimestamp = 0;
							if (SystemClock.elapsedRealtime()-start > 0) totalThinkingTime += SystemClock.elapsedRealtime()-start;
							lastMoveThinkingTime = totalThinkingTime;
							
							// Save preference
							SharedPreferences settings = mainActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putLong("totalThinkingTime", totalThinkingTime);

							// Commit edits
							editor.commit();
						}
						thinkingTimeText = String.format("%d:%02d",  totalThinkingTime / 1000 / 60, totalThinkingTime / 1000 % 60);
						
						model.AddMove(Move);

						mainActivity.setTreeWTM(model.ChangeSide(mainActivity
								.treeWTM()));

						// COMTHINK blocks clickOnBoard and newGame, and undo needs YOURTURN, until
						// comMoveDone restores the player's turn.
						model.Status = model.COMTHINK;
						setStatus("Computer thinking...");
						redrawBoard();
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getBaseContext());
						int level = Integer.parseInt(prefs.getString("level", "2"));
						// Search depth is the level plus two, so the default level 2 searches to
						// depth 4.
						model.SearchDepth = level + 2;
						Log.i("OBOB", "Search Depth: " + Integer.toString(model.SearchDepth));
						
						// The search runs off the main thread; its result reaches the main thread
						// only through mHandler.
						Thread t = new Thread() {
							public void run() {
								comMove();
								mHandler.post(comMoveDone);
							}
						};
						t.start();
					} else {
						// An illegal move only repaints, and the selection is cleared just below.
						invalidate();
					}
					model.SelectPiece = NONE;
					model.SelectPos = -1;

				}
			}

		}

	}

	/**
	 * Draws the grid at Left, Top, then each occupied square with highlights and pieces, then the
	 * status and elapsed-time lines at StatusTop. Example: square 10 with GRIDSIZE 60, Top 30,
	 * shift -19 puts the piece at x 120, y 60 + 30 + 1 - 19 = 72.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(grid, Left, Top, null);

		int p;
		int SelectPos = model.SelectPos;

		for (int Pos = 0; Pos < 64; Pos++) {

			// Highlights are drawn only under pieces, so an empty square never shows one.
			if (Board[Pos] != NONE) {
				if (model.ComMove != -1 && Pos == model.ComMove) {
					Paint paint = new Paint();
					paint.setARGB(255, 208, 177, 140);
					paint.setStyle(Paint.Style.FILL);
					// The highlight is inset one pixel on each side so the grid lines stay
					// visible.
					int left = Pos % 8 * GRIDSIZE + Left + 1;
					int top = Pos / 8 * GRIDSIZE + Top + 1;
					Rect fill = new Rect(left, top, GRIDSIZE + left - 2, GRIDSIZE + top - 2);

					canvas.drawRect(fill, paint);
				}
				if (Pos == SelectPos) {
					// Piece codes start at 1, so code minus one is the image's column in the
					// pieces strip.
					p = Board[Pos] - 1;
					if (p != -1) {
						Paint paint = new Paint();
						paint.setARGB(255, 208, 177, 140);
						paint.setStyle(Paint.Style.FILL);
						int left = Pos % 8 * GRIDSIZE + Left + 1;
						int top = Pos / 8 * GRIDSIZE + Top + 1;
						Rect fill = new Rect(left, top, GRIDSIZE + left - 2, GRIDSIZE + top - 2);

						canvas.drawRect(fill, paint);

						Rect src = new Rect(PIECE_W * p, 0, PIECE_W * p + PIECE_W,
								PIECE_H);
						Rect dst = new Rect(Pos % 8 * GRIDSIZE + Left, Pos / 8
								* GRIDSIZE + Top + 1 + SHIFT_PIECE, Pos % 8 * GRIDSIZE + Left
								+ PIECE_W, Pos / 8 * GRIDSIZE + Top + 1 + SHIFT_PIECE
								+ PIECE_H);
						canvas.drawBitmap(pieces, src, dst, null);
					}

				} else {
					p = Board[Pos] - 1;
					if (p != -1) {
						Rect src = new Rect(PIECE_W * p, 0, PIECE_W * p + PIECE_W,
								PIECE_H);
						Rect dst = new Rect(Pos % 8 * GRIDSIZE + Left, Pos / 8
								* GRIDSIZE + Top + 1 + SHIFT_PIECE, Pos % 8 * GRIDSIZE + Left
								+ PIECE_W, Pos / 8 * GRIDSIZE + Top + 1 + SHIFT_PIECE
								+ PIECE_H);
						canvas.drawBitmap(pieces, src, dst, null);
					}
				}
			}
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(255, 255, 255, 255);
		paint.setTypeface(Typeface.SANS_SERIF);
		// Text size is 18 density-independent pixels, scaled to the screen's density.
		paint.setTextSize(18 * mContext.getResources().getDisplayMetrics().density);
		String elapsedTime = "Elapsed: " + thinkingTimeText;
		
		canvas.drawText(status, 5, StatusTop, paint);		
		// The elapsed time is aligned to the right with a 5 px margin, using the measured text
		// width.
		canvas.drawText(elapsedTime, this.getMeasuredWidth() - paint.measureText(elapsedTime) - 5 , StatusTop, paint);

	}
}
