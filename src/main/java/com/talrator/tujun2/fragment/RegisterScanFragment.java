package com.talrator.tujun2.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fennovel.anbeisi.R;

/**
 * Page 6: the add-device page (page 5) that opens the scanner as soon as it is shown. The scanned
 * code goes through page 5's chain: login while registering, validateDevice, AddOrEditCarActivity,
 * then page 8.
 */
public class RegisterScanFragment extends RegisterAddDeviceFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            onClick(getView().findViewById(R.id.btn_adddevice));
        }
    }
}
