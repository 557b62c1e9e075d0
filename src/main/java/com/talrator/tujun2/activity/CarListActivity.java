/*
 * Lists the signed-in user's cars with a radio-button header that filters them into all, online
 * and offline. getData loads the list and splits it by status into three lists, then re-checks the
 * remembered filter button so the group listener fills the adapter. Tapping a row stores
 * mSelectCar and slides in an action panel (mDialog). From there the user can switch to that car,
 * edit it, unbind it after confirmation, open online video or open firmware updates. Adding or
 * editing a car uses request code 100, and result 100 triggers a reload. The full list is shared
 * through GlobalParams.instance.mAllCarList, and unbinding updates the global current and default
 * car.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.action.ATParams.BaseBean;
import com.talrator.tujun2.action.ATParams.Car;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.base.BaseListAdapter.IBaseListAdapter;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.view.AlertDialog;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.view.PullDownListView.OnRefreshListener;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.layout_carlist)
public class CarListActivity extends BaseActivity implements IBaseListAdapter<Car>
        , OnRefreshListener,OnClickListener
{
    @ViewInject(R.id.list)
    PullDownListView mListView;
    /**
     * This header is inflated from layout_carlist_part1 and added to the list as a header view. It
     * is hidden while the list is empty.
     */
    RadioGroup mListHeadViewLayout;
    BaseListAdapter<Car> mAdapter;
    /**
     * On each successful load this reference is replaced by the server's list, and the online and
     * offline lists are rebuilt from its elements.
     */
    List<Car> mAllList = new ArrayList<Car>();
    List<Car> mOnLineList = new ArrayList<Car>();
    List<Car> mOffLineList = new ArrayList<Car>();

    @ViewInject(R.id.dialog)
    ViewGroup mDialog;

    Animation animationIn;
    Animation animationOut;
    AlertDialog mDeleteDialog;
    /**
     * Holds the id of the last checked filter button, which is R.id.all by default. It is restored
     * after every reload so the filter survives a refresh.
     */
    int state = R.id.all;//状态
    /**
     * Set on each row tap; every action in the panel and the unbind request act on this car.
     */
    Car mSelectCar;//选择的车辆

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initView();
        getData();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the action panel is shown, Back closes the panel instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDialog.getVisibility() == View.VISIBLE) {
            //如果dialog处于显示状态，则关闭dialog
            closeDailog();
            return true;
        } else {
            //如果dialog没有处于显示状态，则back键如常
            return super.onKeyDown(keyCode, event);
        }
    }

    //显示大的对话框
    private void showDailog() {
        mDialog.setVisibility(View.VISIBLE);
        // The group becomes visible at once, and only its child at index 1 slides in.
        mDialog.getChildAt(1).startAnimation(animationIn);
    }

    //关闭大的对话框
    private void closeDailog() {
        // The panel is not hidden here. It is set to GONE in animationOut's end listener, so it
        // stays visible while the out animation plays.
        mDialog.getChildAt(1).startAnimation(animationOut);
    }

    private void initView()
    {
        animationIn = AnimationUtils.loadAnimation(this, R.anim.in);
        animationOut = AnimationUtils.loadAnimation(this, R.anim.out);
        animationOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialog.setVisibility(View.GONE);
            }
        });

        titleBarModle.setLeftText(R.string.back);
        titleBarModle.setRightText(R.string.add_label);

        mAdapter = new BaseListAdapter<Car>(activity, this, 100000, R.layout.carlist_item, R.layout.list_loading);
        mListHeadViewLayout = (RadioGroup)getLayout(R.layout.layout_carlist_part1);
        // The header takes list position 0, so row positions are shifted by one relative to the
        // adapter data.
        mListView.addHeaderView(mListHeadViewLayout);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position , long id)
            {
                // The item is read through parent.getAdapter(), which for a ListView with headers
                // wraps the adapter and accounts for the header offset. mAdapter.getItem(position)
                // would return the wrong car.
                mSelectCar = (Car)parent.getAdapter().getItem(position);
                showDailog();
            }
        });

        mListView.setonRefreshListener(this);

        // Switching filters swaps the adapter's data for one of the three prebuilt lists. state is
        // updated even when checkedId matches none of the cases and vCars stays null.
        mListHeadViewLayout.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group , int checkedId)
            {

                List<Car> vCars = null;
                switch (checkedId)
                {
                    case R.id.all:
                        vCars = mAllList;
                        break;
                    case R.id.online:
                        vCars = mOnLineList;
                        break;
                    case R.id.offline:
                        vCars = mOffLineList;
                        break;

                    default:
                        break;
                }
                if (vCars != null)
                {
                    try {
                        mAdapter.setInitData(vCars);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                state = checkedId;
            }
        });

        // The unbind and firmware-update buttons are shown only when Constant.MAP_TYPE equals
        // "baidu", ignoring case.
        if(Constant.MAP_TYPE.equalsIgnoreCase("baidu")){
            Button UnbindDevice = (Button) findViewById(R.id.del);
            UnbindDevice.setVisibility(View.VISIBLE);
            Button SystemUpdate = (Button) findViewById(R.id.check_update);
            SystemUpdate.setVisibility(View.VISIBLE);
        }
    }

    private void getData()
    {
        // The list and header are hidden only for a load that is not a pull-to-refresh. During a
        // refresh the list stays visible so its refresh state can be seen and then completed.
        if(!mListView.isLoading())
        {
            mListView.setVisibility(View.GONE);
            mListHeadViewLayout.setVisibility(View.GONE);
        }

        Request.getCarList(this,GlobalParams.instance.user.id, new ObjectHttpResponseHandler<BaseBean<List<Car>>>()
        {

            @Override
            public void onSuccess(BaseBean<List<Car>> vBean)
            {
                mListView.setVisibility(View.VISIBLE);
                // The refresh state is ended on both success and failure, so the pull header never
                // stays stuck.
                if (mListView.isLoading()) mListView.onRefreshComplete();
                if (vBean.code != 0)
                {
                    // Code 12003 is treated as "no cars": a fixed message is shown, all three
                    // lists are cleared, the header is hidden and the adapter is emptied. Any
                    // other non-zero code only shows the server's message and leaves the current
                    // lists in place.
                    if (vBean.code == 12003)
                    {
                        toast(getString(R.string.truck_none_car_list));
                        mAllList.clear();
                        mOnLineList.clear();
                        mOffLineList.clear();
                        try {
                            mListHeadViewLayout.setVisibility(View.GONE);
                            mAdapter.setInitData(mAllList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        toast(vBean.msg);
                    }
                }
                else
                {
                    if (vBean.data != null && vBean.data.size() > 0)
                    {
                        mAllList = vBean.data;
                        mOffLineList.clear();
                        mOnLineList.clear();
                        // Status 0 goes to offline and any other value goes to online. For
                        // example, statuses [0, 1, 2] give one offline car and two online cars.
                        for (Car car : mAllList) {
                            if (car.status == 0) {
                                mOffLineList.add(car);
                            } else {
                                mOnLineList.add(car);
                            }
                        }

                        // The same list object is stored globally, so removing a car from the
                        // global list during unbind changes this list too.
                        GlobalParams.instance.mAllCarList = mAllList;

                        setHead();
                        // The current button is unchecked before the one for state is checked, so
                        // checking it counts as a change. The group listener then runs and loads
                        // the freshly split list into the adapter.
                        if (mListHeadViewLayout.getCheckedRadioButtonId()>0) {
                            ((RadioButton) mListHeadViewLayout.findViewById(mListHeadViewLayout.getCheckedRadioButtonId())).setChecked(false);
                        }
                        ((RadioButton) mListHeadViewLayout.findViewById(state)).setChecked(true);

                        // The empty view is detached once data exists and attached only in the
                        // no-data branch below, so each is set at most once per state change.
                        if (mListView.getEmptyView() != null) mListView.setEmptyView(null);
                    }
                    else
                    {
                        mAllList.clear();
                        mOnLineList.clear();
                        mOffLineList.clear();
                        try {
                            mListHeadViewLayout.setVisibility(View.GONE);
                            mAdapter.setInitData(mAllList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mListView.getEmptyView() == null) mListView.setEmptyView(findViewById(R.id.no_Data));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode , String msg , Throwable throwable)
            {
                mListView.setVisibility(View.VISIBLE);
                if (mListView.isLoading()) mListView.onRefreshComplete();
            }
        });

    }

    /**
     * Unbinds mSelectCar by its imei. On success it clears the global current car if it is the
     * unbound one. If the unbound car was the default, it is removed from the global list and the
     * first remaining car becomes the default, or "" when none are left. The list is then
     * reloaded.
     */
    private void unbindDevice() {
        showProgressDialog("");
        Request.unbindDevice(this, mSelectCar.imei, new ObjectHttpResponseHandler<BaseBean>() {
            @Override
            public void onSuccess(BaseBean vBean) {
                closeProgressDialog();
                if (vBean.code != 0) {
                    toast(vBean.msg);
                } else {
                    //如果当前车辆为解绑车辆，则设置GlobalParams.instance.car= null
                    if (GlobalParams.instance.car != null && GlobalParams.instance.car.imei.equals(mSelectCar.imei)) {
                        GlobalParams.instance.car = null;
                    }
                    if (mSelectCar.imei.equals(GlobalParams.instance.getDefCarIMEI())) {
                        GlobalParams.instance.mAllCarList.remove(mSelectCar);
                        if (GlobalParams.instance.mAllCarList.size()>0) {
                            GlobalParams.instance.setDefCar(GlobalParams.instance.mAllCarList.get(0).imei);
                        } else {
                            GlobalParams.instance.setDefCar("");
                        }
                    }
                    toast(getString(R.string.unbind_successful));
                    // The list is put into its loading state before onRefresh, the same sequence
                    // used when returning from add or edit.
                    mListView.onLoding();
                    onRefresh();
                }
            }

            @Override
            public void onFailure(int statusCode, String msg, Throwable throwable) {
                closeProgressDialog();
            }
        });
    }

    /**
     * Each button label is a formatted string that embeds the size of its list, for example the
     * online label gets mOnLineList.size().
     */
    private void setHead()
    {
        mListHeadViewLayout.setVisibility(View.VISIBLE);
        ((RadioButton)mListHeadViewLayout.findViewById(R.id.all)).setText(getString(R.string.all , mAllList.size()));
        ((RadioButton)mListHeadViewLayout.findViewById(R.id.online)).setText(getString(R.string.online , mOnLineList.size()));
        ((RadioButton)mListHeadViewLayout.findViewById(R.id.offline)).setText(getString(R.string.offline , mOffLineList.size()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is used for both adding (LoginActivity) and editing
        // (AddOrEditCarActivity). Only a result of 100 from them triggers a reload.
        if (requestCode == 100 && resultCode == 100) {
            mListView.onLoding();
            onRefresh();
        }
    }

    @Override
    @OnClick({R.id.tv_left, R.id.tv_right, R.id.dialog, R.id.cancel, R.id.del, R.id.edit, R.id.switchover, R.id.online_video, R.id.check_update})
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.tv_left:
                doFinish();
                break;
            case R.id.tv_right:
                // Adding a car goes through LoginActivity with IN_ADDCAR and add_tag "imei".
                Intent vIntent = new Intent(this, LoginActivity.class);
                vIntent.putExtra(LoginActivity.IN_TAG, LoginActivity.IN_ADDCAR);
                vIntent.putExtra(LoginActivity.ADD_TAG,"imei");
                startActivityForResult(vIntent, 100);
                break;
            case R.id.dialog:
                closeDailog();
                break;
            // Makes the selected car both the global current car and the default car, resets
            // OnlineVideoActivity.isLogin, and returns result 100 to the caller before finishing.
            case R.id.switchover:
                OnlineVideoActivity.isLogin=false;
                GlobalParams.instance.car = mSelectCar;
                GlobalParams.instance.setDefCar(mSelectCar.imei);
                closeDailog();
                setResult(100);
                doFinish();
                break;
            case R.id.online_video:
                Bundle vB = putTitle(getString(R.string.online_video));
                startActivity(OnlineVideoActivity.class, vB);
                // This branch and the edit and firmware branches hide the panel directly, without
                // the out animation.
                mDialog.setVisibility(View.GONE);
                break;
            case R.id.edit:

                vB = putTitle(getString(R.string.edit_car));
                vB.putSerializable("car", mSelectCar);
                vB.putInt("type", 1);
                startActivity(AddOrEditCarActivity.class, vB,100);
                mDialog.setVisibility(View.GONE);
                break;
            case R.id.del:
                closeDailog();
                // The confirmation dialog routes its OK button back to this onClick, where R.id.ok
                // starts the unbind.
                mDeleteDialog = new AlertDialog(this).createAlert();
                mDeleteDialog.setMsg(getString(R.string.sure_for_car_delete_content));
                mDeleteDialog.setOkOnClickListener(this);
                mDeleteDialog.show();
                break;
            case R.id.cancel:
                closeDailog();
                break;
            // This id is not in the OnClick list; it arrives only through the delete dialog's OK
            // listener. The unbind request is sent before the dialog is dismissed.
            case R.id.ok:
                unbindDevice();
                mDeleteDialog.dismiss();
                break;
            case R.id.check_update:
                Bundle bundle = new Bundle();
                bundle.putString("top_title", getString(R.string.update_firmware_list));
                bundle.putString("imeis", mSelectCar.imei);
                startActivity(DownloadFirmwareListActivity.class, bundle);
                mDialog.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Left empty, so the adapter never loads further pages; the whole list comes from one request.
     */
    @Override
    public void nextPage(int start , int size)
    {
    }

    @Override
    public View getView(int position , View convertView , ViewGroup parent , Car value)
    {
        // Recycled row views keep their ViewHolder in the tag, so the child lookups run only the
        // first time a row view is bound.
        ViewHolder vViewHolder = (ViewHolder)convertView.getTag();
        if (vViewHolder == null)
        {
            vViewHolder = new ViewHolder();
            vViewHolder.img = (ImageView)convertView.findViewById(R.id.img);
            vViewHolder.sign = (ImageView)convertView.findViewById(R.id.sign);
            vViewHolder.No = (TextView)convertView.findViewById(R.id.No);
            vViewHolder.state = (TextView)convertView.findViewById(R.id.state);
            convertView.setTag(vViewHolder);
        }
        if (value.status == 0)
        {
            vViewHolder.img.setImageResource(R.drawable.offline_car);
            vViewHolder.state.setText(R.string.status_offline);
        }
        else
        {
            vViewHolder.img.setImageResource(R.drawable.online_car);
            vViewHolder.state.setText(R.string.status_online);
        }

        // The marker is shown only on the row whose imei equals the global current car's imei. It
        // is hidden when there is no current car or that car has no imei.
        if (GlobalParams.instance.car == null || GlobalParams.instance.car.imei == null
                || !GlobalParams.instance.car.imei.equals(value.imei))
        {
            vViewHolder.sign.setVisibility(View.INVISIBLE);
        }
        else
        {
            vViewHolder.sign.setVisibility(View.VISIBLE);
        }

        // A null or empty plate number shows a prompt string in place of the plate.
        if(value.plateNum==null || value.plateNum.length()==0){
            vViewHolder.No.setText(getString(R.string.input_name_carnums));
        }
        else{
            vViewHolder.No.setText(value.plateNum);
        }

        return convertView;
    }

    class ViewHolder
    {
        ImageView img;
        ImageView sign;
        TextView No;
        TextView state;
    }

    /**
     * Called by the pull-down list and directly after unbind or a result of 100; each call issues
     * a fresh list request.
     */
    @Override
    public void onRefresh()
    {
        getData();
    }
}
