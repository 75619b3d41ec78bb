/*
 * Builds the account page. On view creation it wires the click handlers and, when a session
 * exists, posts a user-info request. The first "ok" answer fills the header, figures, invite card,
 * share row, banner and bottom list; later answers, sent each time the fragment is shown again,
 * refresh only the three account figures. The parsed userInfo and menu stay in fields, so clicks
 * on the header, the invite card and the four share slots act on the data the page shows. A share
 * slot with an empty link posts a second request for share parameters and hands the result to
 * ShareHelper by type. Bottom-list items open their link, open the app store, or first ask for
 * confirmation through a dialog.
 */
package com.galrafen.wangw.activity.fragment

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import cn.bingoogolapple.bgabanner.BGABanner
import cn.bingoogolapple.bgabanner.transformer.TransitionEffect

import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighlightOptions
import com.app.hubert.guide.model.RelativeGuide
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.galrafen.wangw.R
import com.galrafen.wangw.adapter.BottomMenuAdapter
import com.galrafen.wangw.activity.main.MainActivity
import com.galrafen.wangw.base.BaseActivity
import com.galrafen.wangw.base.BaseFragment
import com.galrafen.wangw.base.BaseRequest
import com.galrafen.wangw.base.MyApplication
import com.galrafen.wangw.listener.ItemClickListener
import com.galrafen.wangw.net.AppUrl
import com.galrafen.wangw.net.request.MineInfoRequest
import com.galrafen.wangw.net.request.MineSTRequest
import com.galrafen.wangw.net.response.MineInfoResponseEntity
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean.UserInfoBean
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean.MenuBean
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean.MenuBean.BannerBean
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean.MenuBean.InvtBean
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean.MenuBean.ShareBean
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean.MenuBean.BottomBean
import com.galrafen.wangw.net.response.MineSTResponse
import com.galrafen.wangw.utils.ActivityRouter
import com.galrafen.wangw.utils.ConfigKeys
import com.galrafen.wangw.utils.LogUtils
import com.galrafen.wangw.utils.PreferenceUtils
import com.galrafen.wangw.utils.SessionUtils
import com.galrafen.wangw.utils.ShareHelper
import com.galrafen.wangw.utils.ToastUtils
import com.galrafen.wangw.utils.CommonUtils
import com.galrafen.wangw.widget.CircleImageView

import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

class MineFragment: BaseFragment(), View.OnClickListener, ItemClickListener {

    /**
     * Set in onAttach and used only as the layout manager's context in onViewCreated.
     */
    private var mContext: Context? = null
    /**
     * Read by the guide's onRemoved callback and by the header click; both skip their action when
     * it is null.
     */
    private var mActivity : MainActivity? = null

    private val TAG = "MineFragment"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
        // The safe cast leaves mActivity null, rather than throwing, when the host is some other
        // activity type.
        this.mActivity = context as? MainActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Passing false leaves attaching the view to the fragment machinery; container only supplies
     * layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh list and adapter per view, and the next answer fills the whole page, so a
        // recreated view is built again from an empty bottom menu.
        this.bottomMenuItems = ArrayList()
        // Cleared with the list so that loadAllData builds a new adapter bound to the new list and
        // RecyclerView, instead of notifying one tied to the old view.
        this.bottomMenuAdapter = null
        // Reset so the first response after a recreated view runs loadAllData again, rather than
        // only loadUserInfo.
        this.loaded = false
        // Glide.with(this) ties this load to the fragment's lifecycle, unlike the
        // application-context loads in loadAllData and loadImage.
        Glide.with(this).asBitmap().load(R.drawable.ico_mine_user_bg)
            .into(requireView().findViewById<ImageView>(R.id.mine_user_top_bg))
        // The header, the invite card and the share slots all use onClick, which dispatches on the
        // view id. The safe calls skip any id missing from the layout.
        requireView().findViewById<RelativeLayout>(R.id.mine_user_info_layout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.item_mine_menu_type3_parent)?.setOnClickListener(this)


        //分享
        requireView().findViewById<LinearLayout>(R.id.mine_center_menu_share_wx_layout)?.setOnClickListener(this)
        // Each share slot's branch in onClick checks the share list size before indexing, so taps
        // before the first load, or on slots with no entry, do nothing.
        requireView().findViewById<LinearLayout>(R.id.mine_center_menu_share_pyq_layout)?.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.mine_center_menu_share_qq_layout)?.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.mine_center_menu_share_qr_layout)?.setOnClickListener(this)

        // Turning nested scrolling off keeps the RecyclerView out of nested scroll dispatch with
        // its parents.
        requireView().findViewById<RecyclerView>(R.id.mine_bottom_menu_listview)?.isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.mine_bottom_menu_listview)?.layoutManager = LinearLayoutManager(mContext)
        // Without a session no request is sent, so loaded stays false and none of the sections is
        // filled for this view.
        if(SessionUtils.isLoggedIn()){
            requestUserInfo()
        } else {
            ToastUtils.showNotLoggedIn()
        }
        mPrint(this,TAG,"MineFragment::onViewCreated")
        //判断是否展示引导层
        val isShow = PreferenceUtils.getInt(MyApplication.appContext, ConfigKeys.getGuideShowKey(), -1)
        if(isShow == 0){//展示弹窗引导层
            showMoneyGuide()
        }
    }

    /**
     * 展示引导层
     */
    private fun showMoneyGuide() {
        mPrint(this,TAG,"引导层::showMoneyGuide")
        // Both fades last 600 ms, and fillAfter keeps the final alpha once each fade ends.
        val enterAnimation = AlphaAnimation(0.0f, 1.0f)
        enterAnimation.duration = 600
        enterAnimation.fillAfter = true

        val exitAnimation = AlphaAnimation(1.0f, 0.0f)
        exitAnimation.duration = 600
        exitAnimation.fillAfter = true

        // The guide layout is placed with Gravity.BOTTOM relative to the highlighted money area.
        val highlightOptions = HighlightOptions.Builder()
            .setRelativeGuide(
                RelativeGuide(
                    R.layout.layout_guide_mine_fragment,
                    Gravity.BOTTOM,
                    0
                )
            ).build()

        // setEverywhereCancelable(true) lets a tap anywhere dismiss the page, which leads to
        // onRemoved below.
        val guidePage = GuidePage.newInstance()
            .addHighLight(requireView().findViewById<LinearLayout>(R.id.mine_user_money_layout), highlightOptions)
            .setBackgroundColor(Color.parseColor("#50000000"))
            .setEnterAnimation(enterAnimation)
            .setExitAnimation(exitAnimation)
            .setEverywhereCancelable(true)

        // The label together with setShowCounts(1) limits this guide to a single showing, as
        // counted by the guide library for that label.
        NewbieGuide.with(this)
            .setLabel("mine_fragment_money_guide")
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller) {
                    Log.i(TAG,"onShowed: 显示啦 引导层")
                }
                override fun onRemoved(controller: Controller) {
                    Log.i(TAG,"onRemoved: 隐藏啦 引导层")
                    // Closing the guide moves on to the "fxst" page, but only when the host is a
                    // MainActivity.
                    mActivity?.let { ActivityRouter.getInstance().openPage(it,"fxst") }
                }
            })
            .addGuidePage(guidePage)
            .setShowCounts(1)
            .show()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Runs when the host shows or hides this fragment. Each time it becomes visible, user info is
     * requested again; after the first load of the view, that updates only the figures.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.i(TAG,"?onHiddenChanged? = $hidden")
        if (!hidden) {
            Log.i(TAG,"请求用户数据")
            // Same session gate as onViewCreated.
            if(SessionUtils.isLoggedIn()){
                requestUserInfo()
            } else {
                ToastUtils.showNotLoggedIn()
            }
        }else{
            Log.i(TAG,"不需要请求")
        }
    }

    /**
     * Set by the first successful user-info response for the current view. After that, responses
     * only refresh the three account figures through loadUserInfo. Header, user code, menu, share,
     * banner and bottom list keep their first-load content for the life of the view.
     */
    private var loaded: Boolean = false
    private fun requestUserInfo() {
        // The view is looked up again at each use. The null check covers a layout without the
        // progress bar.
        if(requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar) != null){
            requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar).visibility = View.VISIBLE
        }
        // When no user code is stored, the empty default is sent and the request still goes out.
        val userCode = PreferenceUtils.getString(MyApplication.appContext, ConfigKeys.getUserCodeKey(), "")
        val request = MineInfoRequest(userCode)
        // The request is wrapped in BaseRequest and serialised by Gson. The JSON goes in the jdata
        // body field beside the opt-type field.
        val entity = BaseRequest(request)
        val requestJson = Gson().toJson(entity)
        // The log shows the call as a query string, but the request below sends these values as
        // POST body fields.
        LogUtils.log(TAG, "获取用户数据 url = ${AppUrl.APP_REQUEST_URL}?opttype=INF_ME&jdata=$requestJson")
        val params = RequestParams(AppUrl.APP_REQUEST_URL).apply {
            // This header is sent only on the user-info request; requestShareInfo sets none.
            setHeader(ConfigKeys.getHeaderKey(), ConfigKeys.getHeaderValue())
            addBodyParameter(ConfigKeys.getOptTypeKey(), ConfigKeys.getMineInfoOptType())
            addBodyParameter("jdata", requestJson)
        }
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onCancelled(cex: Callback.CancelledException?) {

            }
            // A page left while the request ran has no view to update.
            override fun onError(ex: Throwable?, onCallback: Boolean) {
                Log.i(TAG, "请求用户数据失败 ex = ${ex?.message}")
                // view is null once onDestroyView has run, and requireView would throw at that
                // point.
                if (view == null) return
                if(requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar) != null){
                    requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar).visibility = View.GONE
                }
            }
            // Runs after either success or error, so the progress bar can be hidden twice for one
            // request.
            override fun onFinished() {
                Log.i(TAG,"请求用户数据完成")
                // Same guard as in onError, because requireView throws when the view is gone.
                if (view == null) return
                if(requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar) != null){
                    requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar).visibility = View.GONE
                }
            }
            override fun onSuccess(result: String?) {
                Log.i(TAG,"请求用户数据 result = $result")
                if (view == null) return
                // Gson returns null for a null or empty body, which leads to the "null" toast
                // below.
                val response: MineInfoResponseEntity? = Gson().fromJson(result,MineInfoResponseEntity::class.java)
                if(response != null){
                    // ret must equal "ok" exactly. Any other value shows the server's return_msg
                    // and leaves the page unchanged.
                    if("ok" == response.ret) {
                        // The first "ok" response for a view builds the whole page. Every later
                        // one, from onHiddenChanged, only updates income, account and today's
                        // income.
                        if (!loaded) {
                            //首次
                            loaded = true
                            loadAllData(response.datas)
                        }else{
                            // A null datas or userInfo makes loadUserInfo a no-op.
                            loadUserInfo(response.datas?.userInfo)
                        }
                    }else{
                        ToastUtils.show( "获取用户数据失败: ${response.return_msg}")
                    }
                }else{
                    ToastUtils.show( "获取用户数据失败: null")
                }
                // Hidden here as well as in onFinished, so the bar goes away as soon as the answer
                // has been applied.
                if(requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar) != null){
                    requireView().findViewById<ProgressBar>(R.id.mine_loading_progress_bar).visibility = View.GONE
                }
            }

        })
    }

    /**
     * Refreshes only income, account and today's income. A null bean leaves the page as it is.
     */
    private fun loadUserInfo(bean: UserInfoBean?) {
        mPrint(this,TAG,"加载部分数据")
        if(bean != null){
            requireView().findViewById<TextView>(R.id.mine_user_income)?.run { text = "${bean.account.income}" }
            requireView().findViewById<TextView>(R.id.mine_user_account)?.run { text = "${bean.account.account}" }
            requireView().findViewById<TextView>(R.id.mine_user_today_income)?.run { text = "${bean.account.todayAccount}" }
        }
    }

    /**
     * Only loadAllData sets these two fields, so they keep the first full load's data. onClick
     * reads them, so clicks follow the content built on first load, not later responses.
     */
    private var userInfo: UserInfoBean? = null
    private var menu: MenuBean? = null
    /**
     * Fills the sections in order: user header and figures, invite card, share row, banner, bottom
     * list. A null section bean skips only that section; a null bean skips all of them.
     */
    private fun loadAllData(bean: DatasBean?) {
        mPrint(this,TAG,"加载全部数据")
        bean?.let {
            //用户信息
            this.userInfo = it.userInfo
            this.userInfo?.let { data ->
                Glide
                    .with(MyApplication.appContext)
                    .asBitmap()
                    .load(data.headurl)
                    .into(requireView().findViewById<CircleImageView>(R.id.mine_user_header))
                // String templates render a null field as the text "null". For example, a missing
                // usercode shows "null".
                requireView().findViewById<TextView>(R.id.mine_user_code)?.text = "${data.usercode}"
                requireView().findViewById<TextView>(R.id.mine_user_income)?.text = "${data.account.income}"
                requireView().findViewById<TextView>(R.id.mine_user_account)?.text = "${data.account.account}"
                requireView().findViewById<TextView>(R.id.mine_user_today_income)?.text = "${data.account.todayAccount}"
            }
            //菜单
            this.menu = it.menu
            this.menu?.let{ menu ->
                val invt: InvtBean? = menu.invt
                invt?.let { inv ->
                    Glide.with(MyApplication.appContext).load(inv.picUrl).into(requireView().findViewById<ImageView>(R.id.item_mine_menu_type3_icon))
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException for anything else, including the text "null".
                    requireView().findViewById<TextView>(R.id.item_mine_menu_type3_title_one)?.run { setTextColor(Color.parseColor("${inv.title.color}")) }
                    requireView().findViewById<TextView>(R.id.item_mine_menu_type3_title_one)?.run { text = "${inv.title.value}" }
                    requireView().findViewById<TextView>(R.id.item_mine_menu_type3_title_sub)?.run { setTextColor(Color.parseColor("${inv.titleTip.color}")) }
                    requireView().findViewById<TextView>(R.id.item_mine_menu_type3_title_sub)?.run { text = "${inv.titleTip.value}" }
                    requireView().findViewById<TextView>(R.id.item_mine_menu_type3_title_two)?.run { text = "${inv.content.value}" }
                }

                //底部悬浮分享功能布局
                val share = menu.share
                share?.run {
                    // The four slots are filled only when at least four share entries arrive. With
                    // fewer, they keep their layout content, while onClick still acts on whatever
                    // entries exist. Each image falls back to its own bundled icon when its URL
                    // fails to load.
                    if(share.size >= 4){
                        //微信分享图片
                        loadImage("${share[0].picUrl}", requireView().findViewById(R.id.mine_center_menu_share_wx_image), resources.getDrawable(R.drawable.ico_mine_center_share_wx))
                        //朋友圈分享图片
                        loadImage("${share[1].picUrl}", requireView().findViewById(R.id.mine_center_menu_share_pyq_image), resources.getDrawable(R.drawable.ico_mine_center_share_pyq))
                        //QQ分享图片
                        loadImage("${share[2].picUrl}", requireView().findViewById(R.id.mine_center_menu_share_qq_image), resources.getDrawable(R.drawable.ico_mine_center_share_qq))
                        //二维码分享图片
                        loadImage("${share[3].picUrl}", requireView().findViewById(R.id.mine_center_menu_share_qr_image), resources.getDrawable(R.drawable.ico_mine_center_share_qrcode))
                        // Titles follow the same index-to-slot order as the images: 0 wx, 1 pyq, 2
                        // qq, 3 qr.
                        requireView().findViewById<TextView>(R.id.mine_center_menu_share_wx_text)?.run { text = "${share[0].title}" }
                        requireView().findViewById<TextView>(R.id.mine_center_menu_share_pyq_text)?.run { text = "${share[1].title}" }
                        requireView().findViewById<TextView>(R.id.mine_center_menu_share_qq_text)?.run { text = "${share[2].title}" }
                        requireView().findViewById<TextView>(R.id.mine_center_menu_share_qr_text)?.run { text = "${share[3].title}" }
                    }
                }

                //Banner
                val banner: List<BannerBean>? = menu.banner
                banner?.run {
                    // Four parallel lists share the banner position as their index. tips holds
                    // only empty strings, so no caption text is set; linkUrls and opttypes go to
                    // BannerClickListener.
                    val imgs = ArrayList<String>()
                    val tips = ArrayList<String>()
                    val linkUrls = ArrayList<String>()
                    val opttypes = ArrayList<String>()
                    // More than one item turns auto-play on, and one or zero turns it off. For
                    // example, 3 banners rotate on their own, while a single banner stays still.
                    if(banner.size > 1){
                        //自动轮播
                        requireView().findViewById<BGABanner>(R.id.mine_center_menu_banner_layout)?.setAutoPlayAble(true)
                    }else{
                        requireView().findViewById<BGABanner>(R.id.mine_center_menu_banner_layout)?.setAutoPlayAble(false)
                    }
                    requireView().findViewById<BGABanner>(R.id.mine_center_menu_banner_layout)?.setTransitionEffect(TransitionEffect.Default)
                    // A null picUrl, linkUrl or opttype becomes the text "null" here, and
                    // BannerClickListener sees it as such.
                    banner.forEach {
                        imgs.add("${it.picUrl}")
                        linkUrls.add("${it.linkUrl}")
                        tips.add("")
                        opttypes.add("${it.opttype}")
                    }
                    //设置适配器
                    requireView().findViewById<BGABanner>(R.id.mine_center_menu_banner_layout)?.setAdapter(object : BGABanner.Adapter<View, Any> {
                        override fun fillBannerItem(banner: BGABanner?, view: View?, model: Any?, position: Int) {
                            // model is the URL that setData placed at this position in imgs, so it
                            // is a String for the data set here.
                            val url: String = model as String
                            loadImage(url,view as ImageView,resources.getDrawable(R.drawable.ico_image_load_default))
                        }
                    })
                    //设置数据
                    requireView().findViewById<BGABanner>(R.id.mine_center_menu_banner_layout)?.setData(imgs, tips)
                    //item Click
                    requireView().findViewById<BGABanner>(R.id.mine_center_menu_banner_layout).setDelegate(BannerClickListener(linkUrls,opttypes,this@MineFragment))
                }

                //底部复用列表
                val bottom: List<BottomBean>? = menu.bottom
                bottom?.run {
                    // Appends to the list the adapter holds. Only the first response for a view
                    // reaches here, and onViewCreated starts an empty list, so entries are not
                    // doubled.
                    bottomMenuItems?.addAll(bottom)
                    // An existing adapter only needs notifying. Because run is inline, this return
                    // exits loadAllData itself; nothing follows this block.
                    bottomMenuAdapter?.run {
                        notifyDataSetChanged()
                        return
                    }
                    // The adapter is given the same list object, so later changes to
                    // bottomMenuItems show after notifyDataSetChanged.
                    bottomMenuAdapter = BottomMenuAdapter(context,bottomMenuItems)
                    // Item taps come back to onItemClick with the adapter position.
                    bottomMenuAdapter?.setOnItemClickListener(this@MineFragment)
                    requireView().findViewById<RecyclerView>(R.id.mine_bottom_menu_listview)?.adapter = bottomMenuAdapter
                    bottomMenuAdapter?.notifyDataSetChanged()
                }
            }
        }
    }


    /**
     * Shared with the adapter and indexed by onItemClick. Both fields are reset in onViewCreated.
     */
    private var bottomMenuItems: MutableList<BottomBean>? = null
    private var bottomMenuAdapter: BottomMenuAdapter? = null

    /**
     * Dispatches on the clicked view's id. Every branch acts on userInfo or menu as set by the
     * first full load, and does nothing when they are null.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.mine_user_info_layout -> {
                //前往个人信息界面
                if(mActivity != null && userInfo != null){
                    ActivityRouter.getInstance().openUrl(mActivity!!,userInfo?.userLinkUrl ?: "")
                }
            }

            R.id.item_mine_menu_type3_parent -> {
                // The invite card opens its linkUrl with no empty check, unlike the banner and
                // share slots.
                val invt = menu?.invt
                invt?.let {
                    val linkUrl = invt.linkUrl
                    ActivityRouter.getInstance().openUrl(activity,linkUrl)
                }
            }

            // Share slots 0 to 3 map to the wx, pyq, qq and qr layouts. Each branch checks that
            // the list is longer than its index before reading it.
            R.id.mine_center_menu_share_wx_layout -> {
                //微信分享
                val share: List<ShareBean>? = menu?.share
                share?.run {
                    if(share.size > 0){
                        // An empty linkUrl means the app shares directly, so shareType goes to
                        // requestShareInfo; a non-empty link opens as a page. A null linkUrl
                        // renders as "null", not empty, so it takes the link path.
                        val linkUrl = "${share[0].linkUrl}"
                        val st_type = "${share[0].shareType}"
                        if ("" == linkUrl ){
                            //APP分享
                            requestShareInfo(st_type)
                        }else{
                            //H5跳转
                            ActivityRouter.getInstance().openUrl(activity,linkUrl)
                        }
                    }
                }
            }

            // Same handling as the first slot, reading index 1. A list with a single entry leaves
            // this slot inert.
            R.id.mine_center_menu_share_pyq_layout -> {
                //朋友圈分享
                val share: List<ShareBean>? = menu?.share
                share?.run {
                    if(share.size > 1){
                        val linkUrl = "${share[1].linkUrl}"
                        val st_type = "${share[1].shareType}"
                        if ("" == linkUrl ){
                            //APP分享
                            requestShareInfo(st_type)
                        }else{
                            //H5跳转
                            ActivityRouter.getInstance().openUrl(activity,linkUrl)
                        }
                    }
                }
            }

            // Same handling, reading index 2.
            R.id.mine_center_menu_share_qq_layout -> {
                //QQ分享
                val share: List<ShareBean>? = menu?.share
                share?.run {
                    if(share.size > 2){
                        val linkUrl = "${share[2].linkUrl}"
                        val st_type = "${share[2].shareType}"
                        if ("" == linkUrl ){
                            //APP分享
                            requestShareInfo(st_type)
                        }else{
                            //H5跳转
                            ActivityRouter.getInstance().openUrl(activity,linkUrl)
                        }
                    }
                }

            }

            // Same handling, reading index 3. The shareType read here usually decides which branch
            // of shareByType runs.
            R.id.mine_center_menu_share_qr_layout -> {
                //二维码分享
                val share: List<ShareBean>? = menu?.share
                share?.run {
                    if(share.size > 3){
                        val linkUrl = "${share[3].linkUrl}"
                        val st_type = "${share[3].shareType}"
                        if ("" == linkUrl ){
                            //APP分享
                            requestShareInfo(st_type)
                        }else{
                            //H5跳转
                            ActivityRouter.getInstance().openUrl(activity,linkUrl)
                        }
                    }
                }
            }
        }
    }

    /**
     * 请求分享信息
     */
    private fun requestShareInfo(inputType: String) {
        // The user code here comes from CommonUtils.getOpenId(), not the stored key used by
        // requestUserInfo.
        val userCode = CommonUtils.getOpenId()
        // inputType is the slot's shareType; it also picks the error message below and the branch
        // in shareByType.
        val request = MineSTRequest(userCode, inputType)
        val entity = BaseRequest(request)
        val requestJson = Gson().toJson(entity)
        val params = RequestParams(AppUrl.APP_REQUEST_URL)
        // Unlike requestUserInfo, this request sets no header.
        params.addBodyParameter(ConfigKeys.getOptTypeKey(), ConfigKeys.getShareOptType())
        params.addBodyParameter("jdata", requestJson)
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String?) {
                mPrint(this@MineFragment,TAG,"获取分享成功::result = $result")
                // A page left while the request ran has no activity to share from.
                if (activity == null) return
                // A null parse result, or null datas further down, ends the callback with no
                // toast.
                val response: MineSTResponse? = Gson().fromJson(result,MineSTResponse::class.java)
                response?.let {res ->
                    if("ok" == res.ret) {
                        res.datas?.let { data ->
                            var errorMsg: String? = null
                            // An empty url means there is nothing to share. "weixin", "qq" and
                            // "weixintmline" get the retry message, and every other type gets the
                            // message about the QR code still being generated.
                            if("" == data.url){//分享地址为空
                                when(inputType){
                                    "weixin","qq","weixintmline" -> {
                                        errorMsg = "获取分享参数失败，请重新分享"
                                    }
                                    else -> {
                                        errorMsg = "正在生成收徒二维码，请稍后重新分享"
                                    }
                                }
                                if (errorMsg != null) {
                                    ToastUtils.show(errorMsg)
                                }
                            }else{
                                //分享
                                shareByType(inputType, data)
                            }
                        }
                        when(inputType){
                            "weixin","weixintmline" -> {

                            }
                            "qq" -> {

                            }
                        }
                    }else{
                        // Any ret other than "ok" shows the server's return_msg.
                        ToastUtils.show( "获取分享数据失败::${res.return_msg}")
                    }
                }
            }
            override fun onFinished() {
            }

            override fun onCancelled(cex: Callback.CancelledException?) {
            }
            override fun onError(ex: Throwable?, onCallback: Boolean) {
                // Network or parse failures reported by xUtils show the exception message, which
                // may read "null".
                ToastUtils.show( "获取分享数据失败::${ex?.message}")
            }
        })
    }

    /**
     * Maps the type string to a ShareHelper call. The three link types pass title, text, picture
     * and url, with url given twice. "qrcode" shares only the url, as an image. Any other type
     * does nothing. Each branch needs the host to be a BaseActivity, since the cast is unchecked.
     */
    private fun shareByType(type: String, data: MineSTResponse.DatasBean?) {
        when(type){
             "weixin" -> {
                 val help = ShareHelper(context, activity as BaseActivity, true)
                 help.share("${data?.title}","${data?.text}","${data?.pic}","${data?.url}","${data?.url}","weixin")
             }
             "weixintmline" -> {
                 val help = ShareHelper(context, activity as BaseActivity, true)
                 help.share("${data?.title}","${data?.text}","${data?.pic}","${data?.url}","${data?.url}","weixintmline")
             }
             "qq" -> {
                 val help = ShareHelper(context, activity as BaseActivity, true)
                 help.share("${data?.title}","${data?.text}","${data?.pic}","${data?.url}","${data?.url}","qq")
             }
             "qrcode" -> {
                 val help = ShareHelper(context, activity as BaseActivity, true)
                 help.shareImageWX("${data?.url}")
             }
        }
    }

    /**
     * Reads the item at position from bottomMenuItems. "store" opens the app store, "qq" asks for
     * confirmation first, and any other type opens linkUrl at once. A position outside the list
     * does nothing.
     */
    override fun onItemClick(view: View?, position: Int) {
        var url = ""
        var isQq = false
        try {
            bottomMenuItems?.let {
                if (it.size > position) {
                    val data = it[position]
                    val opentype = data.opentype
                    // Appending to "" yields the link itself, or the text "null" when linkUrl is
                    // null.
                    url += data.linkUrl
                    when (opentype) {
                        "qq" ->{
                            isQq = true
                        }
                        "store"->{
                            //跳转到APP商店
                            ActivityRouter.getInstance().openAppStore(activity)
                            // Returns from onItemClick itself, so neither openUrl nor the dialog
                            // runs.
                            return
                        }
                    }
                    if (!isQq) {
                        ActivityRouter.getInstance().openUrl(activity, url)
                    }
                }
            }
        }catch (e: Exception){
            // Any exception from routing is printed and ends the method, so no dialog appears.
            e.printStackTrace()
            return
        }
        // Only a "qq" item gets past here to the dialog.
        if(!isQq){
            return
        }
        // setCancelable(false) means only the two buttons close the dialog. The positive button
        // gets the url already built above.
        try {
            //打开qq dialog
            AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("是否打开QQ?")
                .setNegativeButton("取消", DismissDialogListener)
                .setPositiveButton("确定", OpenQqDialogListener(url,this,position))
                .setCancelable(false)
                .create()
                .show()
        }catch (e:Exception){

        }
    }

    /**
     * def is set as the error image only, not as a placeholder. Loading through the application
     * context keeps these requests independent of the fragment's lifecycle.
     */
    private fun loadImage(url: String, view: ImageView, def: Drawable?) {
        val options = RequestOptions().error(def)
        Glide.with(MyApplication.appContext)
            .load(url)
            .apply(options)
            .into(view)
    }

}
