/*
 * Runs the premium purchase screen and shows two price cards. The green card's price comes from an
 * in-app inventory query made through the Checkout library. The white card's price and the choice
 * of payment route come from a cached monetization object fetched over Rx. Once premium is
 * unlocked, an EventBus message closes the screen. Layout setup depends on orientation: phones in
 * landscape get a rebuilt static header, while every other case gets a transparent status bar and
 * a scroll listener that paints part of the main image behind the pinned header.
 */
package ru.landaria.player.Activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.amar.library.ui.StickyScrollView
import com.trello.rxlifecycle.android.ActivityEvent
import java.text.DecimalFormat
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Inventory
import ru.landaria.player.Apis.LandariaApi
import ru.landaria.player.Apis.cached
import ru.landaria.player.Apis.defaultCacheMode
import ru.landaria.player.Apis.defaultCacheTime
import ru.landaria.player.Apis.models.MonetizationObject
import ru.landaria.player.Apis.models.PaymentMethod
import ru.landaria.player.Apis.models.localizedPrice
import ru.landaria.player.App
import ru.landaria.player.Datas.LandariaDialogData
import ru.landaria.player.Datas.enums.ResolvedLicense
import ru.landaria.player.Datas.events.MessageEvent
import ru.landaria.player.Dialogs.ActivationCodeDialog
import ru.landaria.player.Dialogs.FAQDialog
import ru.landaria.player.Dialogs.ThemeDialog
import ru.landaria.player.Fragments.PrefFragment
import ru.landaria.player.Helpers.Constants
import ru.landaria.player.Helpers.AppLog
import ru.landaria.player.Helpers.SecurePreferences
import ru.landaria.player.Helpers.analytics.events.EventNames
import ru.landaria.player.Helpers.analytics.events.EventSources
import ru.landaria.player.Helpers.analytics.events.PremiumEvent
import ru.landaria.player.MainActivity
import ru.landaria.player.R
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.utils.IntentUtils
import ru.landaria.player.Utils.async

class BuyActivity : BaseActivity(), View.OnClickListener, com.amar.library.ui.interfaces.IScrollViewListener {

    /**
     * Created and started in initCheckout and stopped in onDestroy; the purchase flow it creates
     * there is the one onClick passes to purchase and onActivityResult feeds.
     */
    lateinit var checkout: org.solovyev.android.checkout.ActivityCheckout
    lateinit var greenCardOnceTextView: TextView
    lateinit var greenCardPriceTextView: TextView
    lateinit var greenCardOnceTextViewNoPrice: TextView
    lateinit var whiteCardOnceTextView: TextView
    lateinit var whiteCardPriceTextView: TextView
    lateinit var whiteCardOnceTextViewNoPrice: TextView
    private lateinit var stickyScrollView: StickyScrollView
    private lateinit var background: ImageView
    /**
     * Last sticky state seen by onScrollChanged, so the background bitmap is only rebuilt or
     * cleared when the state flips.
     */
    private var headerPinned: Boolean = false
    private lateinit var analyticSource: String
    /**
     * Despite the name, this holds the main image's displayed height in pixels; it stays 0 until
     * loadMainImage or onScrollChanged computes it.
     */
    private var imageScale: Double = 0.toDouble()
    /**
     * Defaults to true so the green card starts an in-app purchase until the monetization object
     * says otherwise.
     */
    var inAppBilling = true

    /**
     * Must run after the price views are bound, because the inventory callback may call
     * setInAppPrice or unlockPremium.
     */
    fun initCheckout() {
        checkout = Checkout.forActivity(this, App.getInstance().billing)

        checkout.start()
        checkout.createPurchaseFlow(PurchaseListener(this))

        checkout.makeInventory().load(
                Inventory.Request.create().loadPurchases("inapp").loadSkus("inapp", "landaria_premium"),
                object : Inventory.Callback {
                    override fun onLoaded(products: Inventory.Products) {
                        val inventory = products.get("inapp")

                        // An existing purchase unlocks straight away, and the event that posts
                        // closes this screen through onMessageReceiver.
                        if (inventory.isPurchased("landaria_premium")) {
                            unlockPremium()
                        } else {
                            val landariaPremium = inventory.getSku("landaria_premium")

                            val landariaPremiumPrice = landariaPremium?.detailedPrice

                            if (landariaPremiumPrice != null) {
                                // The Sku price amount is in micro-units, and "0.##" drops
                                // trailing zeros; e.g. 2990000 becomes "2.99" and 149000000
                                // becomes "149", followed by the upper-cased currency code.
                                val decimalFormat = DecimalFormat("0.##")
                                setInAppPrice(decimalFormat.format(landariaPremiumPrice.amount / 1_000_000.0) + " " +
                                        landariaPremiumPrice.currency.uppercase())
                            }
                        }
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A deep link opened with ACTION_VIEW counts as the link source; otherwise the caller's
        // extra is used, and every analytics event on this screen reuses it.
        analyticSource = if (intent.action == Intent.ACTION_VIEW)
            EventSources.fromLink()
        else
            intent.getStringExtra(Constants.EXTRA_SOURCE)

        App.getThemeHelper().trackEvent(PremiumEvent(
                EventNames.buyScreenOpened(),
                analyticSource,
                MainActivity.appPackage())
        )

        // The layout must be inflated before any findViewById below; the lateinit card views are
        // bound first because setInAppPrice and setSitePrice read them.
        setContentView(R.layout.activity_buy)

        greenCardOnceTextView = findViewById(R.id.greenCardOnceTextView)
        greenCardPriceTextView = findViewById(R.id.greenCardPriceTextView)
        greenCardOnceTextViewNoPrice = findViewById(R.id.greenCardOnceTextViewNoPrice)
        whiteCardOnceTextView = findViewById(R.id.whiteCardOnceTextView)
        whiteCardPriceTextView = findViewById(R.id.whiteCardPriceTextView)
        whiteCardOnceTextViewNoPrice = findViewById(R.id.whiteCardOnceTextViewNoPrice)

        // Passing null puts both cards into their "no price" state until real prices arrive.
        setInAppPrice(null)
        setSitePrice(null)

        setLinkTexts()
        initRecyclerView()

        setClickListeners()

        stickyScrollView = findViewById(R.id.scrollView)
        background = findViewById(R.id.behindImage)

        // Posted so the reset to the top and the cleared background happen after the first layout
        // pass.
        stickyScrollView.post { stickyScrollView.scrollTo(0, 0) }
        background.post { background.setImageBitmap(null) }

        initCheckout()

        // Registered here and unregistered in onDestroy, so unlock events reach onMessageReceiver
        // only while the screen exists.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)

        // Landscape phones get a static header with no scroll listener, so onScrollChanged never
        // fires for them; tablets and portrait phones get the pinned-header behaviour.
        if (ResourceUtils.isLandscape() && !ResourceUtils.isTablet())
            rearrangeHeader()
        else {
            setTransparentStatusBar()
            stickyScrollView.setScrollViewListener(this)
        }

        // The main image is loaded only in portrait, so in tablet landscape imageScale stays 0
        // until onScrollChanged computes it.
        if (!ResourceUtils.isLandscape())
            loadMainImage()

        // The payment method and the site price come from the cached monetization object
        val monetization = LandariaApi.staticApi.getMonetization().map { it.data }
        // The result is stored under the key "monetization_object", and the subscription is bound
        // to DESTROY so the callback cannot touch views after the screen is gone.
        val cacheTime = defaultCacheTime()
        val adapter = LandariaApi.moshi.adapter(MonetizationObject::class.java)
        monetization.cached("monetization_object", defaultCacheMode(), cacheTime, adapter)
                .async(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe({
                    // This flag decides what the green card does in onClick, and the localized
                    // price fills the white card.
                    inAppBilling = it.paymentMethod == PaymentMethod.in_app
                    setSitePrice(localizedPrice(it.price, PrefFragment.getLanguage2()))
                }, {
                    AppLog.logError(it)
                })
    }

    /**
     * Marks premium in secure storage, records the unlock time, updates the app-wide license and
     * broadcasts ACTION_LICENSE_UNLOCKED to every registered subscriber, this screen included.
     */
    fun unlockPremium() {
        SecurePreferences.getInstance().put(MainActivity.premiumKey(), "ok")
        App.getPreferences().edit().putLong(MainActivity.premiumTimeKey(), System.currentTimeMillis()).apply()

        App.getInstance().license = ResolvedLicense.Unlocked
        org.greenrobot.eventbus.EventBus.getDefault().post(MessageEvent(Constants.ACTION_LICENSE_UNLOCKED))
    }

    /**
     * Hides the spacer and moves the back button and title out of the main layout into the title
     * bar; a view must be removed from its old parent before addView accepts it.
     */
    private fun rearrangeHeader() {
        val emptyView = findViewById<View>(R.id.emptyView)
        emptyView.visibility = View.GONE

        val mainLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        val title = findViewById<ConstraintLayout>(R.id.title)
        val headerText = findViewById<TextView>(R.id.toolbarTitle)
        val backButtonContainer = findViewById<FrameLayout>(R.id.backButtonContainer)

        mainLayout.removeView(backButtonContainer)
        mainLayout.removeView(headerText)

        title.addView(backButtonContainer)
        title.addView(headerText)

        // Posted so the dummy header is set as sticky only after the moved views have been laid
        // out.
        title.post { stickyScrollView.setHeaderView(R.id.dummyStickyHeader) }
    }

    private fun loadMainImage() {
        val mainImage = findViewById<ImageView>(R.id.mainImage)

        // Deferred until the view is laid out, because mainImage.width is 0 before then.
        mainImage.post {
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.buy_activity_girl)
            val imageWidth = mainImage.width
            val imageHeight = bitmap.height
            val imageRealWidth = bitmap.width

            // Scales the bitmap height to the view width; e.g. an 800x1200 bitmap in a 400px-wide
            // view gives 1200/800*400 = 600px.
            imageScale = scaleWidth(imageWidth, imageHeight, imageRealWidth)
            mainImage.layoutParams.height = imageScale.toInt()
            mainImage.setImageBitmap(bitmap)
            mainImage.requestLayout()

            val emptyView = findViewById<View>(R.id.emptyView)
            // Sizes the spacer so it ends half a button height plus the top margin above the image
            // bottom; e.g. 600 - 24 - 56/2 = 548px.
            emptyView.layoutParams.height = (imageScale -
                    resources.getDimension(R.dimen.buy_activity_green_button_top_margin) -
                    resources.getDimension(R.dimen.buy_activity_button_height) / 2).toInt()
            emptyView.requestLayout()

            // The title becomes the sticky header only after the spacer's new height has been laid
            // out.
            emptyView.post { stickyScrollView.setHeaderView(R.id.title) }
        }
    }

    /**
     * Returns the height that keeps the aspect ratio when a bitmap of the given height and width
     * is drawn i pixels wide.
     */
    private fun scaleWidth(i: Int, height: Int, width: Int): Double {
        return 1.0 * height / width * i
    }

    @org.greenrobot.eventbus.Subscribe
    fun onMessageReceiver(event: MessageEvent) {
        // Closes the screen whenever premium is unlocked, whether by a purchase, an existing
        // purchase found in initCheckout, or another sender.
        if (event.action == Constants.ACTION_LICENSE_UNLOCKED)
            finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the Checkout started in initCheckout and drops the scroll listener set in
        // onCreate.
        checkout.stop()
        stickyScrollView.setScrollViewListener(null)
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarding the result is what lets Checkout's purchase flow learn the outcome of a
        // purchase started from onClick.
        checkout.onActivityResult(requestCode, resultCode, data)
    }

    private fun setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            val window = window
            // On API 19 and 20 the status bar is made translucent; from API 21 the window draws
            // the system bar background itself and the status bar icons are set to light.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                ResourceUtils.setLightStatusBar(false, this)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    private fun setInAppPrice(priceString: String?) {
        AppLog.logDebug("setPriceInApp priceString = $priceString")

        // Null or empty input hides the price and "/ once" label and shows the no-price view
        // instead.
        if (TextUtils.isEmpty(priceString)) {
            greenCardOnceTextView.visibility = View.GONE
            greenCardPriceTextView.visibility = View.GONE
            greenCardOnceTextViewNoPrice.visibility = View.VISIBLE
        } else {
            greenCardPriceTextView.text = priceString
            greenCardOnceTextView.text = "/ " + getString(R.string.buy_activity_once)
            greenCardOnceTextView.visibility = View.VISIBLE
            greenCardPriceTextView.visibility = View.VISIBLE
            greenCardOnceTextViewNoPrice.visibility = View.GONE
        }
    }

    /**
     * Works like setInAppPrice, but for the white card and the site price.
     */
    private fun setSitePrice(priceString: String?) {
        AppLog.logDebug("setPriceSite priceString = $priceString")

        if (TextUtils.isEmpty(priceString)) {
            whiteCardOnceTextView.visibility = View.GONE
            whiteCardPriceTextView.visibility = View.GONE
            whiteCardOnceTextViewNoPrice.visibility = View.VISIBLE
        } else {
            whiteCardPriceTextView.text = priceString
            whiteCardOnceTextView.text = "/ " + getString(R.string.buy_activity_once)
            whiteCardOnceTextView.visibility = View.VISIBLE
            whiteCardPriceTextView.visibility = View.VISIBLE
            whiteCardOnceTextViewNoPrice.visibility = View.GONE
        }
    }

    /**
     * Every listed view routes to onClick, which switches on the view id.
     */
    private fun setClickListeners() {
        findViewById<View>(R.id.greenCard).setOnClickListener(this)
        findViewById<View>(R.id.whiteCard).setOnClickListener(this)

        findViewById<View>(R.id.backButtonContainer).setOnClickListener(this)
        findViewById<View>(R.id.faq).setOnClickListener(this)
        findViewById<View>(R.id.enterCode).setOnClickListener(this)
    }

    private fun setLinkTexts() {
        findViewById<TextView>(R.id.mailto).text = Html.fromHtml(getString(R.string.buy_activity_mailto))
        findViewById<TextView>(R.id.faq).text = Html.fromHtml("<u>" + getString(R.string.faq) + "</u>")
    }

    private fun initRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // Image URLs use "ru" when the current language is in the Russian language list, otherwise
        // "en".
        val showRu = LandariaDialogData.ruLanguages().contains(PrefFragment.getLanguage2())

        // Fills both format slots, language first and then the image number, giving seven URLs
        // numbered 1 to 7.
        fun buildUrls(url: String): List<String> = (0..6).map {
            String.format(url, if (showRu) "ru" else "en", (it + 1).toString())
        }

        // Full-size and preview URLs are built the same way, so index n in one list matches index
        // n in the other.
        recyclerView.adapter = ThemeImagesAdapter(buildUrls(fullImageUrlFormat),
                R.layout.activity_buy_recyclerview_item,
                buildUrls(imageUrlFormat))

        recyclerView.setHasFixedSize(true)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.greenCard -> {
                App.getThemeHelper().trackEvent(PremiumEvent(
                        EventNames.inAppClicked(),
                        analyticSource,
                        packageName)
                )
                // When the monetization object picked in-app billing, the purchase waits until
                // Checkout is ready; otherwise the app's store page is opened.
                if (inAppBilling)
                    checkout.whenReady(object : Checkout.EmptyListener() {
                        override fun onReady(requests: org.solovyev.android.checkout.BillingRequests) {
                            requests.purchase("inapp", "landaria_premium", null, checkout.purchaseFlow)
                        }
                    })
                else {
                    IntentUtils.openPlayStoreApp(this, MainActivity.appPackage(), true)
                }
            }
            // Opens the site's "/buy" page in a browser after logging the click.
            R.id.whiteCard -> openSitePurchase(this, analyticSource, MainActivity.appPackage(), ThemeDialog.siteUrl() + "/buy")
            R.id.enterCode -> {
                // The dialog receives the analytics source, and the click is logged with it.
                ActivationCodeDialog.newInstance(analyticSource).show(supportFragmentManager, ActivationCodeDialog::class.java.getSimpleName())
                logActivationCodeClick(analyticSource, MainActivity.appPackage())
            }
            R.id.faq -> FAQDialog.newInstance(true).show(supportFragmentManager, FAQDialog::class.java.getSimpleName())
            R.id.backButtonContainer -> onBackPressed()
        }
    }

    // Shows the top part of the main image behind the header while it is pinned
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Bitmap work runs only when the sticky state changes, not on every scroll step.
        if (headerPinned != stickyScrollView.isHeaderSticky()) {
            headerPinned = stickyScrollView.isHeaderSticky()
            if (headerPinned) {
                val image = BitmapFactory.decodeResource(resources, R.drawable.buy_activity_girl)

                // A value below 1 means loadMainImage never ran (e.g. tablet landscape), so the
                // displayed height is computed here from the view width.
                if (imageScale < 1) {
                    val mainImage = findViewById<View>(R.id.mainImage)
                    val imageWidth = mainImage.width
                    imageScale = scaleWidth(imageWidth, image.height, image.width)
                }

                // Converts the behind-image height from screen pixels to bitmap rows; e.g. a
                // 1200-row bitmap shown 600px tall with a 150px area gives 1200*150/600 = 300
                // rows.
                val imageHiddenHeight = image.height * resources.getDimension(R.dimen.buy_activity_behind_image_height) / imageScale

                // Crops the top rows of the bitmap to fill the area behind the pinned header.
                val result = Bitmap.createBitmap(image, 0, 0, image.width, imageHiddenHeight.toInt())
                background.setImageBitmap(result)
            } else {
                background.setImageBitmap(null)
            }
        }
    }

    override fun onScrollStopped(scrollState: Boolean) {

    }

    companion object {

        private val fullImageUrlFormat = "http://media.example/img/themes/redline/%s/m/full/%s.png"
        private val imageUrlFormat = "http://media.example/img/themes/redline/%s/%s.jpg"

        /**
         * Kept in the companion so it needs only an Activity; it logs the site-purchase click and
         * then opens the URL with ACTION_VIEW.
         */
        fun openSitePurchase(activity: Activity, source: String, appPackage: String, url: String) {
            App.getThemeHelper().trackEvent(PremiumEvent(EventNames.sitePurchaseClicked(), source, appPackage))
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        /**
         * Logs the activation-code click with the given source and package, without opening
         * anything.
         */
        fun logActivationCodeClick(source: String, appPackage: String) {
            App.getThemeHelper().trackEvent(PremiumEvent(EventNames.activationCodeClicked(), source, appPackage))
        }
    }

}
