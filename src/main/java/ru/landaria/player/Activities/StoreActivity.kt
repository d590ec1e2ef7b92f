/*
 * Store screen that lists entries in a RecyclerView and keeps them up to date. If DataViewModel
 * already holds data, onCreate shows it right away. Otherwise it first reads the cached copy. In
 * both cases it then requests the data from the network. Every result goes through applyData,
 * which saves the data in the view model and creates or refreshes the adapter. The consumer and
 * listener classes next to it use its public views and call loadData, so onCreate must bind the
 * views before any load starts.
 */
package ru.landaria.player.Activities

import android.arch.lifecycle.ViewModelProviders
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import com.trello.rxlifecycle.android.ActivityEvent

import io.reactivex.Observable

import ru.landaria.player.Apis.LandariaApi
import ru.landaria.player.Apis.models.StoreData
import ru.landaria.player.Datas.DataViewModel
import ru.landaria.player.R
import android.support.v4.content.ContextCompat
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.Utils.async

class StoreActivity : BaseActivity() {

    companion object {}

    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var textError: TextView
    lateinit var textTryAgain: TextView

    /**
     * The last applied store data; it is set only in this class, by onCreate and applyData.
     */
    var data: StoreData? = null
        private set
    /**
     * Stays null until data is first applied, and LoadErrorConsumer relies on that.
     */
    var adapter: StoreAdapter? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = 0
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        // The store colour fills the whole window, including the area behind the status bar that
        // was made translucent or transparent above.
        window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.store_background)))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        findViewById<View>(R.id.back_button).setOnClickListener(BackClickListener(this))
        recyclerView = findViewById(R.id.recyclerView)
        // Phones get one column. Tablets and large screens get a grid: 3 spans on a tablet in
        // landscape, otherwise 2. The decoration is given the same span count.
        if (!ResourceUtils.isTablet() && !ResourceUtils.isLarge()) {
            recyclerView.setLayoutManager(LinearLayoutManager(this))
            recyclerView.addItemDecoration(SpacingItemDecoration(-ResourceUtils.dpToPx(7), 1))
        } else {
            val spansCount = if (ResourceUtils.isTablet() && ResourceUtils.isLandscape()) 3 else 2
            recyclerView.setLayoutManager(GridLayoutManager(this, spansCount))
            recyclerView.addItemDecoration(SpacingItemDecoration(-ResourceUtils.dpToPx(7), spansCount))
        }
        progressBar = findViewById(R.id.progressBar)
        textError = findViewById(R.id.textErrorTitle)
        textTryAgain = findViewById(R.id.textTryAgain)
        textError.visibility = View.GONE
        textTryAgain.visibility = View.GONE
        textTryAgain.setOnClickListener(RetryClickListener(this))
        // The view model survives configuration changes, so data found here skips the cache read.
        data = ViewModelProviders.of(this).get(DataViewModel::class.java).data as StoreData?
        if (data == null) {
            // show the cached data first, then refresh it from the network
            val cacheObservable = Observable.fromCallable(CachedStoreDataCallable).async(bindUntilEvent(ActivityEvent.DESTROY))
            cacheObservable.subscribe(CachedDataSuccessConsumer(this), CachedDataErrorConsumer(this))
        } else {
            updateAdapter()
            loadData()
        }
    }

    fun applyData(data: StoreData) {
        this.data = data
        // The unchecked cast lets the typed data be stored for the next onCreate.
        val viewModel = ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<StoreData>
        viewModel.data = data
        updateAdapter()
    }

    fun loadData() {
        // Each response is cached before it reaches the consumers, and the subscription is bound
        // to end at DESTROY.
        val call = LandariaApi.staticApi.getStoreData().map(CacheStoreDataFunction)
        call.async(bindUntilEvent(ActivityEvent.DESTROY))
                .doOnNext(ProgressHideConsumer(this)).subscribe(LoadSuccessConsumer(this), LoadErrorConsumer(this))
    }

    fun updateAdapter() {
        // The first call creates the adapter, and later calls only notify it of changed data.
        if (adapter == null) {
            adapter = StoreAdapter(this)
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

}
