package cn.melrinex.decoder;

import android.content.Context;

public class dcdUPCEAN {
	
	/**
	 * Private: obtain instances through getObj, which also creates the native handle.
	 */
	private dcdUPCEAN(){
		System.loadLibrary("jni-upcean-ip");
	}
	
	public long mPointer;
	/**
	 * Both buffers hold 13 entries, the length of a GTIN-13 result.
	 */
	public byte[] mGtinData = new byte[13];
	public char[] mChar = new char[13];
	
	public static dcdUPCEAN getObj(){
		dcdUPCEAN sObj = new dcdUPCEAN();
		sObj.mPointer = sObj.decoderUPCEANNew();
		// The native handle is passed to decoderUPCEANProcess and later to dcdUPCEANFree.
		return sObj;
	}
	
    public native long decoderUPCEANNew();

	/**
	 * @param context 上下文
	 * @param mDecoder 解码器
	 * @param upcean_bar_data 条码信息
	 * @param upcean_bar_w 区域的宽度
	 * @param upcean_bar_h 区域的高度
	 * @param upcean_gtin  结果保存
	 */
	public native int decoderUPCEANProcess(Context context, long mDecoder,byte[] upcean_bar_data, int upcean_bar_w, int upcean_bar_h, byte[] upcean_gtin);
    public native void dcdUPCEANFree(long mDecoder);
	
}
