/*
 * Shows two checkboxes for the trunk and fortified security options inside SettingsActivity, loads
 * their current values from the server and saves edits back. When the activity is created, and
 * again on each visibility change, getSecurityCfg fetches the configuration. It stores the result
 * in mOldCfg, copies its values into mNewCfg, caches them in SharedPref and sets the checkboxes
 * from them. Toggling a checkbox only rewrites the "1"/"0" string in mNewCfg, and nothing is sent
 * until the title bar's save text calls editSecurityCfg. A successful save closes the activity,
 * while a rejected or failed save resets the checkboxes to mOldCfg.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams.BaseBean;
import com.talrator.tujun2.action.ATParams.Configure;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.SettingsActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class SecuritySettingFragment extends BaseFragment implements OnClickListener, OnCheckedChangeListener
{

    /**
     * Set in onAttach only when the host is a SettingsActivity; initialTitle and the save callback
     * use it without a null check.
     */
    SettingsActivity settingsActivity = null;
    private View rootView = null;

    private CheckBox truck_cb = null;
    private CheckBox fortified_cb = null;

    /**
     * mOldCfg holds the last configuration loaded from the server and drives the checkbox states;
     * mNewCfg holds the pending choices that a save sends.
     */
    private Configure mOldCfg = new Configure();
    private Configure mNewCfg = new Configure();

    /**
     * Id of the loaded configuration, sent with each edit; it stays null until a load returns
     * data.
     */
    private String cfgId;


    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }


    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        if ( activity instanceof SettingsActivity )
        {
            settingsActivity = (SettingsActivity) activity;
        }
    }


    /**
     * The loading dialog shown here is closed by every branch of getSecurityCfg: offline, answered
     * or failed.
     */
    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState )
    {

        initialTitle();
        super.onActivityCreated( savedInstanceState );
        initView( getView() );
        showProgressDialog( getString( R.string.operation_loading ) );
        getSecurityCfg();
    }


    private void initView( View view )
    {
        truck_cb = (CheckBox) view.findViewById( R.id.truck_cb );
        fortified_cb = (CheckBox) view.findViewById( R.id.defence_cb );
        truck_cb.setOnCheckedChangeListener( this );
        fortified_cb.setOnCheckedChangeListener( this );

    }


    private void initialTitle()
    {
        // Back closes the whole SettingsActivity; save shows a saving dialog that editSecurityCfg
        // closes when the request answers or fails.
        settingsActivity.currentFrg = FragID.FRG_SECURITY_SCREEN;
        settingsActivity.mTitleBar.setTitleText( R.string.security_setting_opt );
        settingsActivity.mTitleBar.setLeftText( R.string.back );
        settingsActivity.mTitleBar.setRightText( R.string.save );
        settingsActivity.mTitleBar.setLeftTextClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                settingsActivity.finish();
            }
        } );
        settingsActivity.mTitleBar.setRightTextClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                showProgressDialog( getString( R.string.saving_data ) );
                editSecurityCfg();
            }
        } );
    }


    @Override
    public void onHiddenChanged( boolean hidden )
    {
        super.onHiddenChanged( hidden );
        if ( !hidden )
        {
            initialTitle();
        }
        // The configuration is reloaded on every visibility change, including hiding; only showing
        // again rebinds the title bar.
        getSecurityCfg();
    }


    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.security_setting_frg, container, false );
        return rootView;
    }


    @Override
    public void onClick( View v )
    {

    }


    /**
     * A response with code 0 and data 1 means the save worked: the values go to SharedPref as
     * integers (for example "1" becomes 1) and the activity closes. Code 0 with any other data, or
     * a network failure, calls changedState to put the checkboxes back to mOldCfg; a nonzero code
     * only shows the server message.
     */
    private void editSecurityCfg()
    {

        String userId = GlobalParams.instance.user.id;

        Request.editSecurityConfigure( TujunApp.instance, userId, cfgId, mNewCfg.trunk, mNewCfg.fortified, new ObjectHttpResponseHandler<BaseBean<Integer>>()
        {
            @Override
            public void onSuccess( BaseBean<Integer> bean )
            {
                closeProgressDialog();
                if ( bean.code != 0 )
                {
                    toast( bean.msg );
                }
                else
                {
                    if ( bean.data == 1 )
                    {
                        toast( bean.msg );
                        SharedPref.instance.setSettingTRUNK( Integer.parseInt( mNewCfg.trunk ) );
                        SharedPref.instance.setSettingUNLOCK( Integer.parseInt( mNewCfg.fortified ) );
                        settingsActivity.finish();

                    }
                    else
                    {
                        toast( bean.msg );
                        changedState();
                    }
                }

            }


            @Override
            public void onFailure( int statusCode, String rsp, Throwable throwable )
            {
                closeProgressDialog();
                changedState();
            }
        } );
    }


    /**
     * With no network it skips the request, closes the dialog and shows an error. On code 0 with
     * non-null data, the values are copied field by field into mNewCfg rather than sharing the
     * object, so later toggles leave mOldCfg unchanged; null data or a failure changes nothing.
     */
    private void getSecurityCfg()
    {
        if ( NetUtil.getNetworkState( TujunApp.instance ) == NetUtil.NETWORK_NONE )
        {
            closeProgressDialog();
            toast( R.string.network_error );
        }
        else
        {
            String uid = GlobalParams.instance.user.id;
            Request.getConfigure( TujunApp.instance, uid, new ObjectHttpResponseHandler<BaseBean<Configure>>()
            {

                @Override
                public void onSuccess( BaseBean<Configure> bean )
                {
                    closeProgressDialog();
                    if ( bean.code != 0 )
                    {
                        toast( bean.msg );
                    }
                    else
                    {
                        if ( bean.data != null )
                        {
                            mOldCfg = bean.data;
                            mNewCfg.trunk = mOldCfg.trunk;
                            mNewCfg.fortified = mOldCfg.fortified;
                            cfgId = mOldCfg.id;
                            SharedPref.instance.setSettingTRUNK( Integer.parseInt( mOldCfg.trunk ) );
                            SharedPref.instance.setSettingUNLOCK( Integer.parseInt( mOldCfg.fortified ) );
                            changedState();
                        }

                    }
                }


                @Override
                public void onFailure( int statusCode, String rsp, Throwable throwable )
                {
                    closeProgressDialog();
                }
            } );
        }
    }


    /**
     * Exactly "1" checks a box and anything else unchecks it. A setChecked call that changes a box
     * fires onCheckedChanged, so mNewCfg follows: for example, mOldCfg.trunk "0" on a checked box
     * unchecks it and sets mNewCfg.trunk to "0". This is how a rejected save discards pending
     * edits.
     */
    private void changedState()
    {
        if ( mOldCfg.trunk.equals( "1" ) )
        {
            truck_cb.setChecked( true );
        }
        else
        {
            truck_cb.setChecked( false );
        }
        if ( mOldCfg.fortified.equals( "1" ) )
        {
            fortified_cb.setChecked( true );
        }
        else
        {
            fortified_cb.setChecked( false );
        }
    }


    /**
     * Only mNewCfg changes here; a button that is neither box is ignored.
     */
    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
    {
        if ( buttonView == truck_cb )
        {
            if ( isChecked )
            {
                mNewCfg.trunk = "1";
            }
            else
            {
                mNewCfg.trunk = "0";
            }
        }
        else if ( buttonView == fortified_cb )
        {
            if ( isChecked )
            {
                mNewCfg.fortified = "1";
            }
            else
            {
                mNewCfg.fortified = "0";
            }
        }
    }
}
