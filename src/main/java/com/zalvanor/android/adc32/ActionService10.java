package com.zalvanor.android.adc32;

/**
 * 联网服务10
 */
public class ActionService10 extends ActionService {

	
}
