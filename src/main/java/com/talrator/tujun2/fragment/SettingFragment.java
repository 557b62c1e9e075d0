/*
 * Shows the main settings list inside MainActivity and routes every row click through one onClick
 * switch. The about, help and fence-alarm rows add a new fragment over R.id.fragmentRoot on the
 * back stack. The security and alarm rows start SettingsActivity with a "pager" extra that chooses
 * its page, and the Bluetooth and clear-cache rows open confirmation dialogs first. The cache size
 * label shows the size of the download directory and is recalculated on creation, when the list is
 * shown again and after clearing.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.activity.SettingsActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.view.AlertDialog;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.lidroid.xutils.exception.DbException;

import java.io.File;

public class SettingFragment extends BaseFragment implements OnClickListener
{

    /**
     * Set in onAttach only for a MainActivity host; the title bar and fragment manager are reached
     * through it, so any other host leaves it null.
     */
    MainActivity mainActivity = null;
    View rootView = null;
    View about_layout = null;
    View security_layout = null;
    View alarm_layout = null;
    View alarm_setting_layout = null;
    View bluetooth_layout = null;
    TextView mCacheSize;
    View mClearLayout;
    /**
     * Each click on the matching row builds a new dialog and replaces this reference; the OK
     * handlers use these fields to dismiss the current one.
     */
    AlertDialog mDeleteDialog, mRestoreDialog;
    View mHelpView = null;


    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }


    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        if ( activity instanceof MainActivity )
        {
            mainActivity = (MainActivity) activity;
        }
    }


    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState )
    {

        initialTitle();
        super.onActivityCreated( savedInstanceState );
        initView( getView() );
        setCacheSize();
    }


    /**
     * Measures everything under the download directory and formats it with
     * AppUtil.formateFileSize. It needs mCacheSize, so it must run after initView. If measuring or
     * formatting throws, the trace is printed and the label keeps its previous text.
     */
    private void setCacheSize()
    {
        File vCacheFile = new File( C.invariant.DOWNLOAD_DIR );
        try
        {
            mCacheSize.setText( AppUtil.formateFileSize( FileUtil.getDirSizes( vCacheFile ) ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    private void initView( View view )
    {
        about_layout = view.findViewById( R.id.about_layout );
        security_layout = view.findViewById( R.id.security_layout );
        alarm_layout = view.findViewById( R.id.alarm_layout );
        bluetooth_layout = view.findViewById( R.id.bluetooth_layout );
        alarm_setting_layout = view.findViewById( R.id.alarm_setting_layout );
        mHelpView = view.findViewById( R.id.help_layout );
        mClearLayout = view.findViewById( R.id.clear );

        about_layout.setOnClickListener( this );
        bluetooth_layout.setOnClickListener( this );
        alarm_setting_layout.setOnClickListener( this );
        mHelpView.setOnClickListener( this );
        security_layout.setOnClickListener( this );
        alarm_layout.setOnClickListener( this );
        mClearLayout.setOnClickListener( this );
        mCacheSize = (TextView) view.findViewById( R.id.cache_size );
        // The fence-alarm settings row is made visible only when Constant.MAP_TYPE is "baidu" in
        // any letter case; otherwise it keeps the visibility given by the layout.
        if ( Constant.MAP_TYPE.equalsIgnoreCase( "baidu" ) )
        {
            alarm_setting_layout.setVisibility( View.VISIBLE );
        }
    }


    private void initialTitle()
    {
        // mTitleBar belongs to MainActivity, so the right-side text and its click action are
        // cleared to drop anything left on the bar before this screen showed.
        mainActivity.mTitleBar.setTitleText( R.string.setting );
        mainActivity.mTitleBar.setLeftBtnImage( R.drawable.new_main_setting );
        mainActivity.mTitleBar.setRightText( "" );

        mainActivity.mTitleBar.setLeftBtnImage( R.drawable.new_main_setting );
        mainActivity.mTitleBar.setRightTextClickListener( null );
    }


    @Override
    public void onHiddenChanged( boolean hidden )
    {
        super.onHiddenChanged( hidden );
        // Coming back into view refreshes the title bar and the cache size, which may have changed
        // while hidden.
        if ( !hidden )
        {
            initialTitle();
            setCacheSize();
        }
    }


    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.settings_frg, container, false );
        return rootView;
    }


    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.about_layout:
                // Fragments are added rather than replaced, and are tagged and stacked under their
                // class name, so Back pops them off this list.
                FragmentTransaction ft = mainActivity.getFmgr().beginTransaction();
                AboutFragment about = new AboutFragment();
                ft.add( R.id.fragmentRoot, about, about.getClass().getName() );
                ft.addToBackStack( about.getClass().getName() );
                ft.commit();
                break;
            case R.id.bluetooth_layout:
                // Nothing is reset until the dialog's OK is pressed; OK then clears the stored
                // default Bluetooth device, dismisses the dialog and shows a success toast.
                mRestoreDialog = new AlertDialog( mainActivity ).createAlert();
                mRestoreDialog.setMsg( getString( R.string.sure_for_restore_bluetooth ) );
                mRestoreDialog.setOkOnClickListener( new OnClickListener()
                {

                    @Override
                    public void onClick( View v )
                    {
                        SharedPref.instance.setBleDefDev( "" );
                        mRestoreDialog.dismiss();
                        toast( R.string.operation_successful );
                    }
                } );
                mRestoreDialog.show();
                break;
            case R.id.security_layout:
                // The "pager" extra tells SettingsActivity which page to open; the security and
                // alarm rows differ only in this value.
                Intent mIntent = new Intent( mainActivity, SettingsActivity.class );
                mIntent.putExtra( "pager", SettingsActivity.SECURITY_SETTING );
                mainActivity.startActivity( mIntent );

                break;
            case R.id.alarm_layout:
                Intent intent = new Intent( mainActivity, SettingsActivity.class );
                intent.putExtra( "pager", SettingsActivity.ALARM_MSG_LIST_SETTING );
                mainActivity.startActivity( intent );
                break;
            case R.id.alarm_setting_layout:
                FragmentTransaction ft1 = mainActivity.getFmgr().beginTransaction();
                FenceAlerFragment alarm = new FenceAlerFragment();
                alarm.setArguments( putTitle( getString( R.string.fence_alarm ) ) );
                ft1.add( R.id.fragmentRoot, alarm, alarm.getClass().getName() );
                ft1.addToBackStack( alarm.getClass().getName() );
                ft1.commit();
                break;
            case R.id.help_layout:
                FragmentTransaction ft2 = mainActivity.getFmgr().beginTransaction();
                HelpFragment vHelpFragment = new HelpFragment();
                vHelpFragment.setArguments( putTitle( getString( R.string.help ) ) );
                ft2.add( R.id.fragmentRoot, vHelpFragment, vHelpFragment.getClass().getName() );
                ft2.addToBackStack( vHelpFragment.getClass().getName() );
                ft2.commit();
                break;
            case R.id.clear:
                mDeleteDialog = new AlertDialog( mainActivity ).createAlert();
                mDeleteDialog.setMsg( getString( R.string.sure_for_clear_cache ) );
                // The OK listener is this fragment itself, so confirming comes back through
                // onClick and is handled by the R.id.ok case below.
                mDeleteDialog.setOkOnClickListener( this );
                mDeleteDialog.show();
                break;
            // Deletes the download directory and calls TujunApp.instance.initDir before
            // recalculating the size, then removes all DownloadManager records. A DbException from
            // that last step is only printed, and the files already deleted stay deleted.
            case R.id.ok:
                mDeleteDialog.dismiss();
                FileUtil.deleteFile( new File( C.invariant.DOWNLOAD_DIR ) );
                TujunApp.instance.initDir();
                setCacheSize();
                try
                {
                    DownloadManager.getIntance().delAll();
                }
                catch ( DbException e )
                {
                    e.printStackTrace();
                }
                break;

        }
    }

}
