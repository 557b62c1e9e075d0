package com.talrator.tujun2.zxing;

import android.hardware.Camera;

public class LightControl {
    boolean  m_isOn = false;
    Camera   m_Camera;
    
    
    public LightControl(){
        
    }


    public boolean getIsOn(){
        return  m_isOn;
    }
    
    
    /**
     * Switches the CameraManager camera to torch mode. Any exception, including no open camera, is
     * swallowed. m_isOn follows only a switch that took place, here and in turnOff.
     */
    public void turnOn(){
        try {
            m_Camera = CameraManager.get().getCamera();
            Camera.Parameters mParameters = m_Camera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            m_Camera.setParameters(mParameters);
            m_isOn = true;
        } catch (Exception e) {
        }
    }
    
    
    public void turnOff(){
        try {
            m_Camera = CameraManager.get().getCamera();
            Camera.Parameters mParameters = m_Camera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            m_Camera.setParameters(mParameters);
            m_isOn = false;
        } catch (Exception e) {
        }
    }
}
