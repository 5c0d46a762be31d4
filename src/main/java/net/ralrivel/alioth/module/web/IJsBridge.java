/*
 * Contract for a bridge host: start, end, delete and upload of recordings, a params string with
 * getter and setter, a jsbridge CallBackFunction, and actions such as saving images, sharing,
 * downloads, exam photos and video choice. Most actions take no arguments and return nothing.
 */
package net.ralrivel.alioth.module.web;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import net.ralrivel.alioth.utils.RecordingUtils;

public interface IJsBridge {
	public void startRecord();
	public void endRecord();
	public void deleteRecord();
	public void uploadRecord();

	public String getParams();
	public void setParams(String params);

	public CallBackFunction getCallBackFunction();

	RecordingUtils getRecordingUtils();
	/**
	 * @return 设备可用空间
	 */
	String getDeviceAvailableSpace();

	/**
	 * 保存图片
	 */
	void saveImage();

	/**
	 * 获取当前手机的IP
	 */
	void getClientIP();

	/**
	 * 文件是否存在
	 */
	void isFileExist();

	/**
	 * 分享
	 */
	void shareAction();
	/***
	 * uploadPPT
	 */
	void uploadPPT();

	/**
	 * 获取运行环境
	 */
	void getRuntimeEnvironment();

	void downLoadResource();

	void downLoadResources();

	void examPushSign();

	void examTakePhoto();

	void controlExamCameraView();

	void chooseVideo();
}
