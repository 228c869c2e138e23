package evbetra.app.speakerlouder90

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.utils.AppConfig
import evbetra.app.speakerlouder90.utils.BaseActivity
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Activity for splash screen
 * */
class SplashActivity : BaseActivity() {
	private var prefs: SharedPreferences? = null
	private var prefStore: SessionManager? = null
	private var loadingDialog: AlertDialog? = null
	private var interstitialAd: InterstitialAd? = null
	private var isInterstitialAdShowing: Boolean = false
	private var isSplash: Boolean = true
	private var splashTimer: Job? = null
	
	/** Override method Single Entry Point
	 * */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		setContentView(R.layout.activity_splash)
		logError("onCreate")
		
		//Init UI Element
		initPrefs()
		setUpViews()
		loadInterstitial()
		
		// The first launch waits 8000 ms and later launches wait 4000 ms, because goNext stores
		// "tutorial2" as true.
		val millis = if (prefStore!!.getBoolean("tutorial2", false)) {
			4000L
		} else {
			8000L
		}
		
		// When the timer fires, goNext does nothing if an interstitial is still open or the splash
		// has already moved on. In that case the ad's close or failure callback moves on instead.
		// onDestroy cancels it, so an instance gone by a rotation neither moves on nor is kept.
		splashTimer = GlobalScope.launch(Dispatchers.Main) {
			delay(millis)
			logError("after $millis millis : goNext")
			goNext()
		}
		
	}
	
	/** Override method: a destroyed splash (left, or rotated) no longer moves on
	 * */
	override fun onDestroy() {
		splashTimer?.cancel()
		isSplash = false
		loadingDialog?.dismiss()
		super.onDestroy()
	}
	
	/** Override method UI Update
	 * */
	override fun updateUi(methodCallOffline: Boolean) {
		super.updateUi(methodCallOffline)
		
		if (prefs == null || prefStore == null) {
			initPrefs()
		}
		if (loadingDialog == null) {
			setUpViews()
		}
		
		val contains = prefs!!.contains("premiumpass")
		val isPremium = prefStore!!.getBoolean("premiumpass")
		val isLoaded = interstitialAd!!.isLoaded
		logError(
				"updateUI : methodCallOffline = $methodCallOffline \n: contains.IS_PREMIUM = $contains \n: IS_PREMIUM = $isPremium \n: isLoaded = $isLoaded \n: isLoading = ${interstitialAd!!.isLoading}")
		if (methodCallOffline) {
			return
		}
		// Loading is retried only when "premiumpass" is stored and false. A missing key is treated
		// like premium.
		if (prefs!!.contains("premiumpass")) {
			if (prefStore!!.getBoolean("premiumpass")) {
				return
			}
		} else {
			return
		}
		// This avoids a second request while one is pending or an ad is already waiting.
		if (interstitialAd!!.isLoaded || interstitialAd!!.isLoading) {
			return
		} else {
			loadInterstitial()
		}
	}
	
	/** Override method logging to Logcat and Crashlytics
	 * */
	override fun logError(message: String, e: Throwable?) {
		Log.e("SplashActivity", message, e)
		FirebaseCrashlytics.getInstance().log("SplashActivity :  $message")
	}
	
	/** Private method Load Interstitial
	 * */
	private fun loadInterstitial() {
		logError("loadInterstitial")
		// The fallback is true, so when "premiumpass" has never been stored no ad is requested.
		if (prefStore?.getBoolean("premiumpass", true)!!) {
			return
		}
		
		val adListener = object : AdListener() {
			override fun onAdLoaded() {
				logError("loadInterstitial : onAdLoaded")
				// The ad is shown only while still on the splash, and only once. Setting the flag
				// makes the timer's goNext wait for onAdClosed.
				if (isSplash) {
					if (!isInterstitialAdShowing) {
						interstitialAd?.show()
						isInterstitialAdShowing = true
					}
				}
			}
			
			override fun onAdFailedToLoad(adError: LoadAdError) {
				logError(
						"loadInterstitial : onAdFailedToLoad : loadAdError.message = ${adError.message} : loadAdError.code = ${adError.code}")
				// Clearing the flag lets goNext proceed, so a failed load still reaches
				// MainActivity.
				isInterstitialAdShowing = false
				goNext()
			}
			
			override fun onAdOpened() {
				logError("loadInterstitial : onAdOpened")
			}
			
			override fun onAdClicked() {
				logError("loadInterstitial : onAdClicked")
			}
			
			override fun onAdLeftApplication() {
				logError("loadInterstitial : onAdLeftApplication")
			}
			
			override fun onAdClosed() {
				logError("loadInterstitial : onAdClosed")
				isInterstitialAdShowing = false
				goNext()
			}
			
			override fun onAdImpression() {
				logError("loadInterstitial : onAdImpression")
			}
		}
		interstitialAd?.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
		interstitialAd?.adListener = adListener
		interstitialAd?.loadAd(AdRequest.Builder().build())
	}
	
	/** Private method setup View
	 * */
	private fun setUpViews() {
		logError("setUpViews")
		loadingDialog = AppConfig.createLoadingDialog(this, getString(R.string.loading_wait))
		loadingDialog?.show()
		// Each call replaces the ad object, so updateUi calls this only while the dialog is null.
		interstitialAd = InterstitialAd(this)
	}
	
	/** Private method init Utility
	 * */
	private fun initPrefs() {
		logError("initUtils")
		prefs = getSharedPreferences("app_session", Context.MODE_PRIVATE)
		prefStore = SessionManager.getInstance(this, "app_session")
	}
	
	/** Private method go to MainActivity
	 * */
	private fun goNext() {
		logError("goNext : isSplash = $isSplash : isInterstitialAdShowing = $isInterstitialAdShowing")
		// The timer, ad failure and ad close all call this. isSplash makes sure MainActivity is
		// started only once, and not at all once the user has left the splash.
		if (isSplash && !isInterstitialAdShowing) {
			isSplash = false
			prefStore!!.putBoolean("tutorial2", true)
			if (!isFinishing) {
				if (loadingDialog != null && loadingDialog!!.isShowing) {
					try {
						loadingDialog?.dismiss()
					} catch (e: IllegalArgumentException) {
						e.printStackTrace()
					}
				}
				startActivity(Intent(this, MainActivity::class.java))
			}
			GlobalScope.launch(Dispatchers.Main) {
				delay(1)
				finish()
			}
		}
	}
	
}
