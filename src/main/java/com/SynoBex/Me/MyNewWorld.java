/*
 * Hosts the Cocos2d-x game view and connects it to GameInterface billing and MobclickAgent
 * analytics. onCreate must run before show1 or exitGame, because it sets _instance and _hander and
 * both methods read them. show1 turns a numeric id into a Message for _hander, and the handler
 * maps it to a billing code and calls buy. The buy callback passes the result to native code
 * through ShopHandler and shows a toast.
 */
package com.SynoBex.Me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MyNewWorld extends Cocos2dxActivity {
    static {
        System.loadLibrary("testcppcommon");//加载Lib
    }
    /**
     * Returns 1 when GameInterface reports music as enabled, otherwise 0.
     */
    public static int turnOffMusic(){
        if(GameInterface.isMusicEnabled()){
            return 1;
        }else{return 0;}
    }
    static MyNewWorld _instance=null;
    static Cocos2dxGLSurfaceView GL2dSv=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameInterface.initializeApp(this);//移动基地初始化
         _instance=MyNewWorld.this;
        // The handler is built in onCreate on the main thread, so buy runs on that thread's looper
        // whichever thread calls show1.
        _hander=  new Handler()
        {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // Only 1 and 2 start a purchase, and any other value is dropped silently.
                if(msg.what==1)
                {
                    buy("003");
                }
                else if(msg.what==2)
                {
                    buy("001");
                }
            }
        };
    }

    static Handler _hander=null;
    public static void show(String id){

    }
    public static void show1(String id){

        Message message=new  Message();
        // parseInt throws NumberFormatException for a non-numeric id; for example, show1("2")
        // posts what 2, which buys code 001.
        message.what =Integer.parseInt(id);
        _hander.sendMessage(message);

    }
    private void buy(String code) {
        // Starts billing for the given code with empty extra data, and the callback below receives
        // the outcome.
        GameInterface.doBilling(MyNewWorld.this, true, true, code, "", new GameInterface.IPayCallback() {
            @Override
            public void onResult(int resultCode, String billingIndex, Object arg2) {
                String result = "";
                switch (resultCode) {
                    case 1:
                        result = "购买道具：[" + billingIndex + "] 成功！";
                        // On success, code 003 hides the native waiting layer with argument 2 and
                        // code 001 reports a purchase with 10; other codes only get the toast.
                        if(billingIndex.equals("003"))
                        {
                            ShopHandler.nativeHideWaitingLayer(2);
                        }else
                            if(billingIndex.equals("001"))
                        {
                            ShopHandler.nativeBuySuccess(10);
                        }


                        break;

                    case 2:
                        result = "购买道具：[" + billingIndex + "] 失败！";
                        break;

                    default:
                        result = "购买道具：[" + billingIndex + "] 取消！";
                        break;
                }
                Toast.makeText(MyNewWorld.this, result, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        System.out.println("tlin: onKeyDown");
    	// Requests RGB565 color, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	return glSurfaceView;
    }
    public static void	exitGame(){
        // GameInterface makes the exit decision: confirming finishes the activity and ends the
        // process, and cancelling only shows a toast.
        GameInterface.exit(_instance, new GameInterface.GameExitCallback() {
            @Override
            public void onConfirmExit() {
                _instance.finish();
                System.exit(0);
                System.out.println("tlin: exitGame: onConfirmExit");
            }

            @Override
            public void onCancelExit() {
                Toast.makeText(_instance, "取消退出", Toast.LENGTH_SHORT).show();
                System.out.println("tlin: exitGame: onCancelExit");
            }
        });
    	
    }
    @Override
    protected void onResume() {
    	//umeng
    	
    	
    	super.onResume();
    	
    	MobclickAgent.onResume(this);
    	System.out.println("tlin: onResume");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    
}
