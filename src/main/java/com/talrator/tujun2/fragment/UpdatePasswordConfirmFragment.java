/*
 * Final step of a password reset inside AccountActivity: the user types a new password twice and
 * submits it. The finish button posts MSG_FINISH to mHandler, whose handleMessage runs
 * finishButton. That method checks length and equality, then sends the new password together with
 * the phone and verification code stored as extras on the activity. On success the password is
 * saved in SharedPref and LoginActivity starts in a fresh task.
 */
package com.talrator.tujun2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.action.ATParams.BaseBean;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AccountActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.fennovel.anbeisi.R;

/**
 * 修改密码确认
 */
public class UpdatePasswordConfirmFragment extends BaseFragment
{
    private EditText mPsd;
    private EditText mPsd2;
    private Button finishButton;
    /**
     * Message code used only between the finish button's click and mHandler.
     */
    private static final int MSG_FINISH = 256;

    AccountActivity accountActivity = null;

    /**
     * Created along with the fragment, so it is bound to the looper of the thread that constructs
     * it; a click therefore runs finishButton later on that thread, not inside the click callback.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );
            switch ( msg.what )
            {
                case MSG_FINISH:
                    finishButton();
                    break;
                default:
                    break;
            }
        }

    };


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }


    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );

        if (activity instanceof AccountActivity){
            accountActivity = (AccountActivity) activity;

        }
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.layout_update_passwrod_confirm, null );

        if (accountActivity != null)
            accountActivity.titleBarModle.setTitleText( setResourcesString( R.string.change_password ) );
        initView( view );
        finishButton.setOnClickListener( new OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                mHandler.obtainMessage( MSG_FINISH ).sendToTarget();
            }
        } );

        return view;
    }


    /**
     * Checks run in order. Fewer than 6 characters in the first field (for example "abc12") shows
     * a length error. Both fields must then match exactly, including case and spaces. Only after
     * that are the phone and validCode extras read from accountActivity, so an AccountActivity
     * host is required. A nonzero response code shows the server message; a network failure only
     * closes the progress dialog.
     */
    private void finishButton()
    {
        if ( mPsd.length() < 6 )
        {
            toast( R.string.input_password_morethan_six );
        }
        else
        {
            if ( !( mPsd.getText().toString().equals( mPsd2.getText().toString() ) ) )
            {
                toast( R.string.two_password_different );
            }
            else
            {
                String phone = accountActivity.getExtraData( "phone" ).toString();
                String validCode = accountActivity.getExtraData( "validCode" ).toString();

                showProgressDialog( setResourcesString( R.string.password_change_ing ) );

                Request.resetPassWord( getActivity(), phone, mPsd.getText().toString(), validCode,
                    new ObjectHttpResponseHandler<BaseBean>()
                    {

                        @Override
                        public void onSuccess( BaseBean bean )
                        {
                            closeProgressDialog();
                            if ( bean.code == 0 )
                            {
                                toast( R.string.pwd_revision_OK );
                                // The stored password is updated only when the SharedPref
                                // singleton exists; the login screen is started either way.
                                if ( SharedPref.instance != null )
                                {
                                    SharedPref.instance.setUserPwd( mPsd.getText().toString() );
                                }

                                Intent logoutIntent = new Intent( accountActivity, LoginActivity.class );
                                // NEW_TASK together with CLEAR_TASK removes the activities of the
                                // existing task, so the user lands on LoginActivity with nothing
                                // to go back to.
                                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(logoutIntent);
                            }
                            else
                            {
                                toast( bean.msg );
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
    }


    private void initView( View view )
    {
        finishButton = (Button) view.findViewById( R.id.btn_finish );
        mPsd = (EditText) view.findViewById( R.id.edit_register_password );
        mPsd2 = (EditText) view.findViewById( R.id.edit_identifying_code );
    }


    @Override
    public void onHiddenChanged( boolean hidden )
    {
        // Showing the screen again restores its title and empties both fields, so a previously
        // typed password is not left in them.
        if ( !hidden )
        {
            if (accountActivity != null)
                accountActivity.titleBarModle.setTitleText( setResourcesString( R.string.change_password ) );
            clearEditText();
        }
    }


    /**
     * Uses accountActivity's resources, so it needs the AccountActivity host set in onAttach. Here
     * it is called only after a null check or from finishButton, which already relies on that
     * host.
     */
    public String setResourcesString( int id )
    {
        return accountActivity.getResources().getString( id );
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    private void clearEditText()
    {
        if ( mPsd != null )
        {
            mPsd.setText( "" );
        }

        if ( mPsd2 != null )
        {
            mPsd2.setText( "" );
        }
    }

}
