/*
 * Drives a card-swipe module over a native serial port. Each constructor powers the module off,
 * then on, then opens the port on timer threads, and most getters block until that open has set
 * isOpened. Synchronous queries (KSN, serial, version, key index, presence) each take the next
 * packet id from the shared CorresponseUtil.packageId counter, which wraps from 255 to 1, and call
 * CorresponseUtil directly on the caller's thread. Swipe and test sessions instead run as ITask
 * jobs on the thread pool. Each job reports back to m_handler, which advances
 * m_cswiperControllerState, submits the next job and fires the listener callbacks. loadKey chains
 * an external verification to a test-key download driven by the same handler.
 */
package com.fenvetix.lphone;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenvetix.lphone.thread.ITask;
import com.fenvetix.lphone.thread.ThreadPoolManager;
import com.fenvetix.lphone.util.CorresponseUtil;
import com.fenvetix.lphone.util.KeyUtil;
import com.fenvetix.lphone.util.Logger;
import com.lorriren.jnilib.Uart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Comments 提供刷卡器的控制，无论是否是有效刷卡设备，其硬件初始化，相关状态的改变
 *           状态都是由此类来管理
 */
public class CSwiperController {

    /**
     * @Comments 提供几种状态，当前的刷卡模块的状态
     *           # STATE_IDLE 空闲状态
     *           # STATE_WAITING_FOR_DEVICE 等待设备状态
     *           # STATE_RECORDING 正在刷卡
     *           # STATE_DECODING 刷卡解码中
     *           # STATE_MAX 状态个数
     */
    public enum CSwiperControllerState {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING,
        STATE_DECODING,
        STATE_MAX;
    }

    /**
     * @Comments 传递给调用者解码失败的原因
     *           # DECODE_SWIPE_FAIL 刷卡失败
     *           # DECODE_CRC_ERROR 校验错误
     *           # DECODE_COMM_ERROR 通信错误
     *           # DECODE_UNKNOWN_ERROR 未知错误
     */
    public enum DecodeResult {
        DECODE_SWIPE_FAIL,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_UNKNOWN_ERROR
    }

    /**
     * @Comments 设置刷卡模块状态的改变和解码结果的一些回调接口
     */
    public interface CSwiperStateChangedListener {

        /**
         * @parm 插入了刷卡模块设备
         * @return void
         */
        public void onDevicePlugged();

        /**
         * @parm 拔出了刷卡模块设备
         * @return void
         */
        public void onDeviceUnplugged();

        /**
         * @parm 准备检测可以刷卡的设备
         * @return void
         */
        public void onWaitingForDevice();

        /**
         * @parm 没有可用的设备接入手机时回调该方法
         * @return void
         */
        public void onNoDeviceDetected();

        /**
         * @parm 检测到了有效的设备，等待刷卡输入
         * @return void
         */
        public void onWaitingForCardSwipe();

        /**
         * @parm 检测到刷卡动作
         * @return void
         */
        public void onCardSwipeDetected();

        /** 标志着进入了解码状态 */
        public void onDecodingStart();

        /**
         * @parm 异步刷卡调用的结果，刷卡成功时返回解析后的刷卡数据
         * @return void
         */
        public void onDecodeCompleted(
            String formatID,
            String maskedPAN,
            String encryptedData,
            int PANLength,
            int clearTextBlock1,
            int randomNumber,
            String contentType,
            String PAN,
            String trackRandomNumber,
            String encryptedPINBlock);

        /**
         * @parm 异步刷卡调用的结果，刷卡失败的回调下的刷卡失败信息
         * @return void
         */
        public void onDecodeError(DecodeResult errorState);

        /** 表示刷卡等待超时 */
        public void onTimeout();

        /** 刷卡被中断 */
        public void onInterrupted();

        /**
         * @parm 刷卡过程中发生的错误回调，错误信息由CSwiperController的静态常量给出
         * @return void
         */
        public void onError(int errorCode, String message);

        /** 返回刷卡测试的相关信息 */
        public void OnTestReport(int i, int j, int k, int l);
    }

    /**
     * Null after the single-argument constructor, so startCSwiper throws NullPointerException and
     * the handler callbacks cannot be delivered until setListener supplies one.
     */
    private CSwiperStateChangedListener m_listener = null;

    /** 刷卡模块的状态 */
    private CSwiperControllerState m_cswiperControllerState;

    /** 磁道的上下文 */
    private Context m_context;

    public static final String ERROR_MSG_HARD = "硬件故障无法启动刷卡"; // 硬件故障
    public static final String ERROR_MSG_COMM = "通信错误";// 通信错误
    public static final String ERROR_MSG_CSWIPER_INVALID = "未执行过有效的刷卡";// 未执行过有效的刷卡
    public static final String ERROR_MSG_REQUEST_REPEAT = "刷卡请求重复"; // 刷卡请求重复
    public static final String ERROR_MSG_WITHOUT_KEY = "模组未灌装密钥，不允许刷卡";// 模组未灌装密钥，不允许刷卡
    public static final String ERROR_MSG_TIME_OUT = "刷卡失败，操作超时"; // 操作超时
    public static final String ERROR_MSG_CSWIPER_FAIL = "刷卡失败";// 刷卡失败
    public static final String ERROR_MSG_UNKNOW = "未知错误";// 未知错误
    public static final int ERROR = -1;
    public static final int ERROR_FAIL_TO_START = -2;
    public static final int ERROR_FAIL_TO_GET_KSN = -3;

    /** 获取厂商信息常量 */
    public static final int VER_VENDOR = 0;
    /** 获取硬件信息常量 */
    public static final int VER_HARDWARE = 1;
    /** 获取软件信息常量 */
    public static final int VER_SOFTWARE = 2;
    /**
     * Serial settings passed to Uart.open when the port is opened: 9600 baud, 8 data bits, 1 stop
     * bit and parity type 1.
     */
    public static final int LBaudRate = 9600;
    public static final int LDataBits = 8;
    public static final int LStopBits = 1;
    public static final int LParityType = 1;
    /**
     * Message codes handled by m_handler next to the CorresponseUtil command codes; as switch
     * labels in the same switch they must stay distinct from those command codes.
     */
    public static final int RESULT_THREAD = 10;
    /**
     * Set by m_handler from a RESULT_THREAD message and cleared by stopCSwiper before it
     * interrupts that thread, so only one waiting thread is tracked at a time.
     */
    public static Thread result_thread;

    // 传送给密码器的密钥（占位值）
    public byte[] ENCRYPTKEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    /**
     * Holds the last comma-separated string received for CMD_TO_DATA or CMD_TO_TEST_RESULT, or
     * null when that reply carried no string.
     */
    public String data; // 解析完成的刷卡结果数据
    public static final int VERIFY = 11; // 外部认证
    public static final String DIR = "testkey.txt";// 测试密钥文件名
    public static int timeout = 0;
    /**
     * Written by the open timer thread and polled by the wait loops below; its value is mirrored
     * into ITask.isOpened so the pooled tasks see the same open state.
     */
    private boolean isOpened;// 串口是否连接成功
    /**
     * Non-null only between setDetectDeviceChange and deleteCSwiper; detectDeviceChange reports on
     * that basis.
     */
    private Timer detectTimer;// 设备插拔侦测的定时器
    private Logger log = Logger.getInstace();
    private String TAG = "controller";

    /**
     * @param context
     *            上下文句柄
     */
    public CSwiperController(Context context) {
        // No listener is set here, so callers must use setListener before starting a swipe.
        m_context = context;
        m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
        isOpened = false;
        ITask.isOpened = false;

        // Power-up sequence: power off now, power on 20 ms later, then open the port another 20 ms
        // after that. The port is therefore opened at the earliest about 40 ms after construction,
        // each step on its own Timer thread.
        Uart.PowerOff();
        Timer time = new Timer();
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                // 上电
                Uart.PowerOn();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Only after the port is open are both flags raised, which releases every
                        // wait loop that polls isOpened.
                        Uart.open(LBaudRate, LDataBits, LStopBits, LParityType);
                        isOpened = true;
                        ITask.isOpened = true;
                    }
                };
                Timer timer = new Timer();
                timer.schedule(task, 20);
            }
        }, 20);
    }

    /**
     * @param context
     *            上下文句柄
     * @param s
     *            刷卡状态回调
     */
    public CSwiperController(Context context, CSwiperStateChangedListener s) {
        // Both arguments are checked before any state or hardware is touched, so a null argument
        // throws without powering the module off.
        if ((context != null) && (s != null)) {
            m_context = context;
            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
            m_listener = s;
            isOpened = false;
            ITask.isOpened = false;

            // 先下电，延时后上电并打开串口
            Uart.PowerOff();
            // Same delayed power-on and open sequence as the single-argument constructor.
            Timer time = new Timer();
            time.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 上电
                    Uart.PowerOn();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Uart.open(LBaudRate, LDataBits, LStopBits,
                                    LParityType);
                            isOpened = true;
                            ITask.isOpened = true;
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 20);
                }
            }, 20);

        } else {
            throw new NullPointerException("the paramers are null!");
        }

    }

    /**
     * @return void
     * @throws IllegalStateException
     *             刷卡已启动时抛出
     * @note 启动刷卡
     */
    public void startCSwiper() throws IllegalStateException {
        // The listener is needed because isDevicePresent and the handler both call it.
        if (null == m_listener) {
            throw new NullPointerException(
                    "CSwiperStateChangedListener should not be null");
        }

        // Only an idle controller may start. The IllegalStateException thrown here is the checked
        // nested class below, not the java.lang one.
        if (CSwiperControllerState.STATE_IDLE == m_cswiperControllerState) {
            // isDevicePresent blocks on the port and a serial query, and it fires
            // onWaitingForDevice itself before returning the state to IDLE.
            boolean isPresent = isDevicePresent();
            if (isPresent) {// 有设备接入
                m_cswiperControllerState = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
                // The state moves to WAITING_FOR_DEVICE before the task is queued. The task's
                // reply arrives in m_handler under CMD_TO_CSWIPER and either moves on to RECORDING
                // or falls back to IDLE.
                ITask cswiperITask = new ITask(CorresponseUtil.CMD_TO_CSWIPER, null,
                        m_handler);
                ThreadPoolManager.getInstance().addTask(cswiperITask);
            } else { // 没有设备接入
                // 通知无设备接入失败
                m_listener.onNoDeviceDetected();
            }
        } else {
            // Thrown for any non-idle state, including a session left in DECODING by a test run
            // that has not yet reported.
            throw new IllegalStateException("Cswiper had been started!");
        }
    }

    /**
     * @return void 停止刷卡
     */
    public void stopCSwiper() {
        // interrupt
        if (result_thread != null) {
            // 先清空再中断，等待中的线程返回时即不再投递结果
            Thread waiting = result_thread;
            // Clearing the shared reference before the interrupt means a later RESULT_THREAD
            // message is needed to track a new waiter, and the interrupted one is not tracked
            // again.
            result_thread = null;
            waiting.interrupt();
            log.print(TAG, "等待刷卡的线程停掉");
        }
        // Raises the shared stop flag before the stop command is queued, so CorresponseUtil can
        // see it while that task is still pending.
        CorresponseUtil.isStopCswiper = true;
        // The reply comes back as CMD_TO_STOP, which resets the state to IDLE and calls
        // onInterrupted. After that, a late swipe failure is not reported, because that branch
        // checks for IDLE.
        ITask stopTask = new ITask(CorresponseUtil.CMD_TO_STOP, null, m_handler);
        ThreadPoolManager.getInstance().addTask(stopTask);
    }

    /** 删除磁道实例 */
    public void deleteCSwiper() {
        // Stops presence polling first so the timer does not query a port that is about to close.
        if (detectTimer != null) {
            detectTimer.cancel();
            detectTimer = null;
        }
        Uart.close();
        // 下电
        Uart.PowerOff();
        // Resetting the counter to 0 makes the next request after re-opening use packet id 1.
        CorresponseUtil.packageId = 0;
    }

    /**
     * @return String
     * @note 获取磁道模块的ksn，失败时回调onError并返回空串
     */
    public String getCSwiperKsn() {

        // Blocks the calling thread, 20 ms per wait, until the open timer sets isOpened; wait
        // releases this object's monitor between checks.
        synchronized (this) {
            while (!isOpened) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Packet ids run 1 to 255. From 255 the increment gives 256, which is reset to 1, so 0 is
        // only seen straight after construction or deleteCSwiper.
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        String ksn = CorresponseUtil.getKsn(CorresponseUtil.packageId);

        // A failed read both notifies the listener with ERROR_FAIL_TO_GET_KSN and returns an empty
        // string, so callers can test for "" without a callback.
        if (ksn == null) {
            m_listener.onError(ERROR_FAIL_TO_GET_KSN, "获取ksn失败");
            return "";
        }
        return ksn;
    }

    /**
     * @return CSwiperControllerState
     * @note 获取当前的刷卡控制器的状态。
     */
    public CSwiperControllerState getCSwiperState() {
        return m_cswiperControllerState;
    }

    /**
     * @return String
     * @param versionItem
     *            VER_VENDOR、VER_HARDWARE 或 VER_SOFTWARE
     * @note 依据不同的版本参数返回磁道的版本信息，参数无效或读取失败时返回空串
     */
    public String getCSwiperVerion(int versionItem) {
        synchronized (this) {
            while (!isOpened) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Takes the next packet id with the same 255-to-1 wrap.
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        String versionStr = CorresponseUtil.getVersion(CorresponseUtil.packageId);
        if (versionStr != null) {
            // The reply is a comma-separated list in vendor, hardware, software order. For example
            // "A,B,C" with VER_HARDWARE returns "B", and any other versionItem returns "".
            String[] versions = versionStr.split(",");// 制造商,硬件版本号,软件版本号
            String version = "";
            switch (versionItem) {
                case VER_VENDOR:
                    version = versions[0];
                    break;
                case VER_HARDWARE:
                    version = versions[1];
                    break;
                case VER_SOFTWARE:
                    version = versions[2];
                    break;
            }
            return version;
        }
        return "";
    }

    /**
     * @return String
     * @note 获取磁道模块的序列号，失败时回调onError并返回空串
     */
    public String getCSwiperSN() {
        synchronized (this) {
            while (!isOpened) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        String sn = CorresponseUtil.getSerial(CorresponseUtil.packageId);

        // Uses the same error code and message as the KSN read.
        if (sn == null) {
            m_listener.onError(ERROR_FAIL_TO_GET_KSN, "获取ksn失败");
            return "";
        }
        return sn;
    }

    /**
     * @return void
     * @throws IllegalStateException
     *             刷卡已启动时抛出
     * @note 启动刷卡测试
     */
    public void startCSwiperTest() throws IllegalStateException {
        // Unlike startCSwiper, this neither checks for a device nor for a null listener before
        // calling onWaitingForDevice.
        if (CSwiperControllerState.STATE_IDLE == m_cswiperControllerState) {
            m_cswiperControllerState = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
            m_listener.onWaitingForDevice();
            // Sends a one-byte payload 0x02 with the test command; its reply is handled under
            // CMD_TO_TEST_CSWIPER.
            ITask cswiperITask = new ITask(CorresponseUtil.CMD_TO_TEST_CSWIPER, new byte[]{0x02}, m_handler);
            ThreadPoolManager.getInstance().addTask(cswiperITask);
        } else {
            throw new IllegalStateException("Cswiper had been started!");
        }
    }

    /**
     * @param index
     *            查询的索引
     * @return boolean 查询到的状态不为0时返回true
     */
    public boolean queryCSwiperReleaseState(int index) {
        synchronized (this) {// 阻塞等待串口打开
            while (!isOpened) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        byte[] state = CorresponseUtil.getPublishState(CorresponseUtil.packageId, index);
        if (state != null) {
            // Only the first byte is examined: 0 means false, any other value means true, and a
            // failed read also gives false.
            if ((state[0] & 0xFF) == 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /** 获取当前的密钥index */
    public int getKeyIndex() {
        synchronized (this) {
            while (!isOpened) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        // 245: 密钥索引的数据项
        byte[] state = CorresponseUtil.getDeviceData(CorresponseUtil.packageId, 245);
        // The byte is widened with its sign, so a stored 0xF0 comes back as -16, and a failed read
        // returns 0, the same as a stored index 0.
        if(state != null){
            return state[0];
        }else{
            return 0;
        }
    }

    /** 设置密钥Index */
    public void setKeyIndex(int keyIndex) {
        synchronized (this) {
            while (!isOpened) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        // Sends keyIndex with the fresh packet id, note the argument order, and ignores any
        // result.
        CorresponseUtil.setPublishData(keyIndex, CorresponseUtil.packageId);
    }

    /**
     * @return void
     *         执行外部认证，通过后下载测试密钥
     */
    public void loadKey() {
        // The verify round-trip runs off the caller's thread, and its Boolean result reaches
        // m_handler as a VERIFY message, where the key download continues.
        new Thread() {  // 耗时处理
            @Override
            public void run() {
                // Here this is the anonymous Thread, so the loop waits on the thread object's
                // monitor while polling isOpened every 20 ms.
                synchronized(this){
                    while(!isOpened){
                        try {
                            wait(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i(TAG, "下载密钥");
                // doVerify repeats the open wait, then performs two serial exchanges.
                boolean verify = doVerify();
                Message msg = new Message();
                msg.what = VERIFY;
                msg.obj = verify;
                // The handler runs on the thread whose Looper it was bound to, so the asset and
                // file access in VERIFY happens there.
                m_handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * External verification: fetches an 8-byte random from the module, DES-encrypts it with
     * ENCRYPTKEY and sends the result back. It returns true only if every step succeeds and the
     * module accepts it, and it consumes two packet ids.
     */
    public boolean doVerify() {
        synchronized (this) {
            while (!isOpened) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean result;
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        // A null reply or any length other than 8 fails the check before anything is encrypted.
        byte[] random = CorresponseUtil.getRandom(8, CorresponseUtil.packageId);
        if (random == null) {
            result = false;
        } else if (random.length != 8) {
            result = false;
        } else {
            log.print(TAG,
                    "外部认证随机数" + CorresponseUtil.bcd2Str(random));
            // The encrypted block, not the random itself, becomes the verification parameter.
            byte[] param = KeyUtil.desEncrypt(ENCRYPTKEY, random);
            // The second exchange needs its own packet id; two calls from id 254 use 255 and then
            // 1.
            CorresponseUtil.packageId++;
            if (CorresponseUtil.packageId > 255) {
                CorresponseUtil.packageId = 1;
            }

            result = CorresponseUtil.doVerify(param,
                    CorresponseUtil.packageId);
            log.print(TAG, "执行外部认证" + result);
        }

        return result;
    }

    /**
     * @return boolean 磁卡接入返回True,没接入返回False
     * @note 此方法同步等待设备硬件检测完成，请注意显示等待图标,最好子线程调用
     */
    public boolean isDevicePresent() {
        // Returns false without touching the port when the controller is not idle, so a running
        // session is never interrupted by a presence check.
        boolean present = false;
        // When idle, waits for the port to open, polling every 10 ms.
        if (m_cswiperControllerState == CSwiperControllerState.STATE_IDLE) {
            synchronized (this) {
                while (!isOpened) {
                    try {
                        wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The state is WAITING_FOR_DEVICE only for the length of the query, and
            // onWaitingForDevice fires before the serial call.
            m_cswiperControllerState = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
            m_listener.onWaitingForDevice();
            CorresponseUtil.packageId++;
            if (CorresponseUtil.packageId > 255) {
                CorresponseUtil.packageId = 1;
            }
            present = CorresponseUtil.isPresent(CorresponseUtil.packageId);
            // Back to IDLE regardless of the answer; startCSwiper then sets WAITING_FOR_DEVICE
            // again if a device was found.
            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;// 重新变为空闲状态
        }
        return present;
    }

    /**
     * @return boolean 设备为laphone时返回True，否则返回False
     */
    public static boolean isLAPhone() {
        // True only when Build.DEVICE equals the literal exactly, case included.
        String device = Build.DEVICE;
        if (("laphone").equals(device)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param imSec
     *            设置失控时间
     */
    public void setOutOfCtrlTimer(int imSec) {
        // Unlike the other module calls, this and getOutOfCtrlTimer do not wait for isOpened.
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        CorresponseUtil.setOutOfCtrlTimer(CorresponseUtil.packageId, imSec);
    }

    /** 获取失控时间 */
    public int getOutOfCtrlTimer() {
        CorresponseUtil.packageId++;
        if (CorresponseUtil.packageId > 255) {
            CorresponseUtil.packageId = 1;
        }
        return CorresponseUtil.getOutOfCtrlTimer(CorresponseUtil.packageId);
    }

    // 打开或关闭LOG
    public void enableDebugLog(boolean bIsEnable) {
        log.setMode(bIsEnable);
    }

    /*
     * 是否正在动态侦测设备变化
     */
    public boolean detectDeviceChange() {
        // True once setDetectDeviceChange has run and until deleteCSwiper clears the timer.
        return detectTimer != null;
    }

    /**
     * @note 设置设备状态的动态侦测：空闲时约每秒检测一次设备，插入或拔出时回调
     *       onDevicePlugged或onDeviceUnplugged，deleteCSwiper时停止
     */
    public void setDetectDeviceChange() {
        // Assigns a new Timer each call; the task runs at once and then every 1000 ms.
        detectTimer = new Timer();
        detectTimer.schedule(new TimerTask() {
            // Null until the first sample, so the first poll only records a baseline and never
            // fires a callback.
            private Boolean wasPresent;

            @Override
            public void run() {
                // Skips the tick while the port is closed or a session or check is active, so
                // polling never issues serial traffic alongside a swipe.
                if (!isOpened || m_cswiperControllerState != CSwiperControllerState.STATE_IDLE) {
                    return;
                }
                CorresponseUtil.packageId++;
                if (CorresponseUtil.packageId > 255) {
                    CorresponseUtil.packageId = 1;
                }
                final boolean present = CorresponseUtil.isPresent(CorresponseUtil.packageId);
                // Fires only on a change. For example, samples true, true, false give one
                // onDeviceUnplugged on the third tick.
                if (wasPresent != null && wasPresent != present) {
                    // The callback is posted to m_handler so the listener runs on the handler's
                    // thread, not the timer thread.
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (present) {
                                m_listener.onDevicePlugged();
                            } else {
                                m_listener.onDeviceUnplugged();
                            }
                        }
                    });
                }
                wasPresent = present;
            }
        }, 0, 1000);
    }

    /**
     * @Comments 非法的状态异常，主要在控制逻辑中存在错误
     */
    public class IllegalStateException extends Exception {
        private static final long serialVersionUID = -8078853655388692688L;

        /**
         * Extends Exception, so it is checked and callers of startCSwiper and startCSwiperTest
         * must catch or declare it. Inside this class the name hides
         * java.lang.IllegalStateException.
         */
        public IllegalStateException(String msg) {
            super(msg);
        }
    }

    /**
     * Declared with a message constructor; nothing in this class throws it.
     */
    class TimeOutException extends Exception {
        private static final long serialVersionUID = -8078853655388692683L;

        public TimeOutException(String msg) {
            super(msg);
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * controller, so the controller must be created on a thread with a Looper. All listener
     * callbacks below run on that thread.
     */
    Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = null;
            // Task replies carry a Bundle with keys booValue (success), bArrayValue ([0] a type
            // byte, [1] an error code) and strValue. VERIFY and RESULT_THREAD messages carry other
            // objects, so b stays null for them.
            if (msg.obj instanceof Bundle) {
                b = (Bundle) msg.obj;
            }

            switch (msg.what) {
                // Reply to the start command. Success leads to RECORDING and queues the wait for a
                // swipe; failure leads to IDLE after reporting.
                case CorresponseUtil.CMD_TO_CSWIPER: // 启动刷卡的结果
                    if (b != null) {
                        boolean cswiperResult = b.getBoolean("booValue");
                        if (cswiperResult) {
                            m_cswiperControllerState = CSwiperControllerState.STATE_RECORDING;
                            m_listener.onWaitingForCardSwipe();
                            // 提交获取刷卡结果的任务
                            ITask cswiperResultITask = new ITask(CorresponseUtil.CMD_TO_CSWIPERRESULT, null, m_handler);
                            ThreadPoolManager.getInstance().addTask(cswiperResultITask);
                        } else {
                            if (b.getByteArray("bArrayValue") != null) {
                                // Byte 1 is the error code and byte 0 its type. Type 0 is reported
                                // as a communication error whatever the code is.
                                int code = b.getByteArray("bArrayValue")[1];
                                int type = b.getByteArray("bArrayValue")[0];

                                if(type == 0){
                                    m_listener.onError(ERROR, ERROR_MSG_COMM);
                                }else{
                                    // Codes 1 to 4 map to listener errors. Code 4 is passed with
                                    // its own value as the error code, and unlisted codes are
                                    // dropped silently, though the state still resets.
                                    switch (code) {
                                        case 0x01:
                                            m_listener
                                            .onError(ERROR, ERROR_MSG_WITHOUT_KEY);
                                            break;
                                        case 0x02:
                                            m_listener.onError(ERROR,
                                            ERROR_MSG_REQUEST_REPEAT);
                                            break;
                                        case 0x03:
                                            m_listener.onError(ERROR, ERROR_MSG_HARD);
                                            break;
                                        case 0x04:
                                            m_listener.onError(0x04, "请先进行安全认证");
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            }
                            // Reset after every failure, with or without error bytes, so a new
                            // startCSwiper is allowed.
                            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                        }
                    }

                    break;
                case CorresponseUtil.CMD_TO_CSWIPERRESULT: // 刷卡结果
                    if (b != null) {
                        // Reply to the wait for a swipe. Success moves to DECODING and requests
                        // the track data.
                        boolean isCswiperSuccess = b.getBoolean("booValue");
                        Log.i(TAG, "取磁道数据" + isCswiperSuccess);
                        if (isCswiperSuccess) {
                            // onCardSwipeDetected and onDecodingStart fire back to back before the
                            // data task is even queued.
                            m_cswiperControllerState = CSwiperControllerState.STATE_DECODING;
                            m_listener.onCardSwipeDetected();
                            m_listener.onDecodingStart();
                            // 提交获取磁道数据的任务
                            ITask resultDataITask = new ITask(CorresponseUtil.CMD_TO_DATA, null, m_handler);
                            ThreadPoolManager.getInstance().addTask(resultDataITask);
                        } else {
                            // A failure is reported only if the session is still active, so after
                            // stopCSwiper has already reset the state, the stopped wait produces
                            // no extra callback.
                            if (m_cswiperControllerState != CSwiperControllerState.STATE_IDLE) {
                                m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                                byte[] errorbyte = b.getByteArray("bArrayValue");
                                // Error code 0x03 means the wait timed out and goes to onTimeout;
                                // any other code is reported as DECODE_SWIPE_FAIL.
                                if (errorbyte[1] == 0x03) {
                                    m_listener.onTimeout();
                                } else {
                                    m_listener.onDecodeError(DecodeResult.DECODE_SWIPE_FAIL);
                                }
                            }
                        }
                    }
                    break;

                case CorresponseUtil.CMD_TO_DATA: // 磁道数据

                    if (b != null) {
                        String cardData = b.getString("strValue");
                        // Stored in the public data field before parsing, so data also becomes
                        // null when a failure arrives.
                        data = cardData;

                        if (data != null) {
                            // Expects at least ten comma-separated fields, with fields 2, 3 and 4
                            // parseable as integers.
                            String[] cardDatas = data.split(",");
                            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                            // Field order differs from the parameter order: fields 0 and 1 go to
                            // formatID and maskedPAN, field 9 to encryptedData, 2 to 4 to the
                            // three ints, and 5 to 8 to the remaining strings in order.
                            m_listener.onDecodeCompleted(cardDatas[0],
                                    cardDatas[1], cardDatas[9],
                                    Integer.valueOf(cardDatas[2]),
                                    Integer.valueOf(cardDatas[3]),
                                    Integer.valueOf(cardDatas[4]),
                                    cardDatas[5], cardDatas[6], cardDatas[7],
                                    cardDatas[8]);
                        } else {
                            // The state is reset before the error is dispatched, so a listener may
                            // start a new swipe from inside its callback.
                            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                            if (b.getByteArray("bArrayValue") != null) {
                                int errorCode = b.getByteArray("bArrayValue")[1];
                                DecodeResult decodeResult = null;
                                // Code 1 is split by the type byte: type 0 gives COMM_ERROR,
                                // otherwise SWIPE_FAIL. Code 2 gives CRC, 3 gives onTimeout and 4
                                // gives COMM. Other codes fire nothing.
                                switch (errorCode) {

                                    case 0x01:
                                        if(b.getByteArray("bArrayValue")[0] == 0){
                                            decodeResult = DecodeResult.DECODE_COMM_ERROR;
                                        }else{
                                            decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
                                        }
                                        m_listener.onDecodeError(decodeResult);
                                        break;
                                    case 0x02:
                                        decodeResult = DecodeResult.DECODE_CRC_ERROR;
                                        m_listener.onDecodeError(decodeResult);
                                        break;
                                    case 0x03:
                                        m_listener.onTimeout();
                                        break;
                                    case 0x04:
                                        decodeResult = DecodeResult.DECODE_COMM_ERROR;
                                        m_listener.onDecodeError(decodeResult);
                                        break;
                                }
                            }
                        }
                    }
                    break;

                // The stop reply needs no Bundle; it unconditionally returns to IDLE and reports
                // the interruption.
                case CorresponseUtil.CMD_TO_STOP: // 停止刷卡
                    m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                    m_listener.onInterrupted();
                    break;

                // Reply to the test start. Only codes 2 and 3 are reported here.
                case CorresponseUtil.CMD_TO_TEST_CSWIPER: // 启动刷卡测试的结果

                    if (b != null) {
                        boolean testResult = b.getBoolean("booValue");
                        if (testResult) {
                            // The test skips RECORDING and goes straight to DECODING while its
                            // result is awaited.
                            m_cswiperControllerState = CSwiperControllerState.STATE_DECODING;
                            m_listener.onWaitingForCardSwipe();
                            // 提交获取测试数据的任务
                            ITask cswiperTestITask = new ITask(CorresponseUtil.CMD_TO_TEST_RESULT, null, m_handler);
                            ThreadPoolManager.getInstance().addTask(cswiperTestITask);
                        } else {
                            if (b.getByteArray("bArrayValue") != null) {
                                // The type byte is not consulted here, unlike the normal start
                                // reply.
                                int code = b.getByteArray("bArrayValue")[1];

                                switch (code) {
                                    case 0x02:
                                        m_listener.onError(ERROR, ERROR_MSG_REQUEST_REPEAT);
                                        break;
                                    case 0x03:
                                        m_listener.onError(ERROR, ERROR_MSG_HARD);
                                        break;
                                    default:
                                        break;
                                }

                            }
                            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                        }
                    }

                    break;

                case CorresponseUtil.CMD_TO_TEST_RESULT: // 刷卡测试数据

                    if (b != null) {
                        String cardData = b.getString("strValue");
                        data = cardData;

                        if (data != null) {
                            // Test results are four comma-separated integers handed to
                            // OnTestReport in order, such as "1,2,3,4" giving i=1, j=2, k=3, l=4.
                            String[] cardDatas = data.split(",");
                            m_listener.OnTestReport(
                                    Integer.valueOf(cardDatas[0]),
                                    Integer.valueOf(cardDatas[1]),
                                    Integer.valueOf(cardDatas[2]),
                                    Integer.valueOf(cardDatas[3]));
                            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                        } else {
                            Log.i(TAG, "解析测试数据" + data);
                            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                            // Failure codes follow CMD_TO_DATA, except that 0x03 and any unlisted
                            // code fall to the generic onError.
                            if (b.getByteArray("bArrayValue") != null) {
                                int errorCode = b.getByteArray("bArrayValue")[1];
                                DecodeResult decodeResult = null;
                                Log.i(TAG, "解析测试数据" + errorCode);
                                switch (errorCode) {
                                    case 0x01:
                                        if(b.getByteArray("bArrayValue")[0] == 0){
                                            decodeResult = DecodeResult.DECODE_COMM_ERROR;
                                        }else{
                                            decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
                                        }
                                        m_listener.onDecodeError(decodeResult);
                                        break;
                                    case 0x02:
                                        decodeResult = DecodeResult.DECODE_CRC_ERROR;
                                        m_listener.onDecodeError(decodeResult);
                                        break;
                                    case 0x04:
                                        decodeResult = DecodeResult.DECODE_COMM_ERROR;
                                        m_listener.onDecodeError(decodeResult);
                                        break;
                                    default:
                                        m_listener.onError(ERROR, "解析刷卡测试数据失败！");
                                        break;
                                }
                            }
                            m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
                        }
                    }
                    break;
                // Second half of loadKey. When verification succeeded, the test key file is read
                // from the app assets first, then from a folder on external storage.
                case VERIFY:
                    // 外部认证通过后下载测试密钥
                    boolean isVerified = (Boolean) msg.obj;

                    // A failed verification ends here with no callback and no toast.
                    if (isVerified) {
                        InputStream input = null;

                         try {
                         // When the asset opens, downloadKey runs with it once and the fallback
                         // below is skipped.
                         input = m_context.getAssets().open(DIR);
                         downloadKey(input);
                         } catch (IOException e) {
                         e.printStackTrace();

                        // 获取SD卡目录
                        String path = Environment
                         .getExternalStorageDirectory().toString()+"/"+"fenvetix/"+DIR;
                        // If the file is absent or cannot be opened, input stays null and
                        // downloadKey shows the failure toast.
                        File file = new File(path);
                        if (file.exists()) {
                         try {
                         // 读取文件
                         input = new FileInputStream(file);
                         } catch (FileNotFoundException e1) {
                         e1.printStackTrace();
                         }
                        }
                         downloadKey(input);
                         }
                    }
                    break;
                // Workers send the thread that is waiting for a swipe so stopCSwiper can interrupt
                // it; a null object leaves the current reference unchanged.
                case RESULT_THREAD:
                    if (msg.obj != null) {
                        result_thread = (Thread) msg.obj;
                    }
                    break;
            }
        }
    };
    /**
     * Parses the key file into lines: entry 0 is the KSN, entry 1 the key index, and each later
     * entry a key. These are written to the module on a new thread in that order, stopping at the
     * first rejected write.
     */
    private void downloadKey(InputStream input) {
        if (input != null) {
            String[] result = KeyUtil.fileToData(input);
            // An empty parse result does nothing: no thread and no toast.
            if (result.length > 0) {
                new Thread() {
                    public void run() {
                        // 1.清除秘钥
                        CorresponseUtil.packageId++;
                        if (CorresponseUtil.packageId > 255) {
                            CorresponseUtil.packageId = 1;
                        }
                        // Clears the stored data first. The result is not checked, and the 4-byte
                        // random that follows is the one every key MAC in this run is computed
                        // with.
                        CorresponseUtil.clearPublishData(CorresponseUtil.packageId);
                        // 2.获取随机数
                        CorresponseUtil.packageId++;
                        if (CorresponseUtil.packageId > 255) {
                            CorresponseUtil.packageId = 1;
                        }
                        byte[] random = CorresponseUtil.getRandom(4,
                                CorresponseUtil.packageId);
                        // Without a 4-byte random no MAC can be built, so the run ends silently.
                        if (random == null || random.length != 4) {
                            return;
                        }
                        Log.i(TAG,
                                "下载随机数" + CorresponseUtil.bcd2Str(random));
                        // Each entry consumes its own packet id after the clear and the random, so
                        // a file with n entries uses n + 2 ids.
                        for (int i = 0; i < result.length; i++) {

                            byte[] param = null;
                            // The KSN packet is the tag byte 0xF4 followed by the parsed KSN
                            // bytes.
                            if (i == 0) {// 设备 ksn
                                byte[] ksn = KeyUtil
                                        .strToByteArray(result[i]);// 获得ksn字节数组
                                // 将ksn包装成指定格式的字节数组
                                param = new byte[ksn.length + 1];
                                param[0] = (byte) 0xF4;
                                // Copies exactly 8 bytes, so the parsed KSN must hold at least 8.
                                // With more, the bytes after the eighth stay zero in the larger
                                // packet.
                                System.arraycopy(ksn, 0, param, 1, 8);
                            } else if (i == 1) {// 密钥索引
                                // getBytes takes the characters in the platform default charset
                                // rather than parsing a number, so the index string "1" is sent as
                                // the byte 0x31 after the tag 0xF3.
                                byte[] index = result[i].getBytes();// 获得密钥索引字节数组
                                // 将密钥索引包装成指定格式的字节数组
                                param = new byte[index.length + 1];
                                param[0] = (byte) 0xF3;
                                System.arraycopy(index, 0, param, 1,
                                        index.length);
                            } else {// 密钥
                                byte[] testKey = KeyUtil
                                        .strToByteArray(result[i]);// 获得密钥字节数组
                                // 通过DES算法解密密钥
                                byte[] deTestKey = KeyUtil.desDecrypt(testKey);
                                // 对密钥计算MAC
                                byte[] mac = KeyUtil.getMac(random,
                                        deTestKey);
                                // 再由ENCRYPTKEY将密钥加密
                                byte[] encryptTestKey = KeyUtil
                                        .desEncrypt(ENCRYPTKEY, deTestKey);
                                // 索引（1字节）+ 加密密钥（16字节）+ MAC（8字节）
                                param = new byte[1 + 16 + 8];
                                // The key slot is the entry position minus 2. With four entries,
                                // keys at i=2 and i=3 go to slots 0 and 1, and the byte cast wraps
                                // past slot 127.
                                param[0] = (byte) (i - 2);
                                // Layout is slot byte, then 16 bytes of the ENCRYPTKEY-encrypted
                                // key at offsets 1 to 16, then the 8-byte MAC at offsets 17 to 24,
                                // 25 bytes in all.
                                System.arraycopy(encryptTestKey, 0, param, 1,
                                        16);
                                System.arraycopy(mac, 0, param, 17, 8);
                            }
                            // 3.下载密钥
                            CorresponseUtil.packageId++;
                            if (CorresponseUtil.packageId > 255) {
                                CorresponseUtil.packageId = 1;
                            }
                            // Each packet is written with a fresh packet id; a false result stops
                            // the loop.
                            final boolean isSuccess = CorresponseUtil
                                    .loadPublishData(param,CorresponseUtil.packageId);
                            Log.i(TAG, "下载随机数" + isSuccess);
                            // On failure the toast is posted to the handler's thread, because a
                            // Toast needs a Looper that this worker lacks; entries already written
                            // are not rolled back.
                            if (!isSuccess) {
                                m_handler.post(new Runnable() {// 在Handler所在的线程中提示，工作线程不再阻塞
                                    public void run() {
                                        Toast.makeText(m_context, "下载测试密钥失败!",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            // The success toast appears only after the last entry is accepted.
                            if (i == result.length - 1 && isSuccess) {
                                m_handler.post(new Runnable() {// 在Handler所在的线程中提示，工作线程不再阻塞
                                    public void run() {
                                        Toast.makeText(m_context, "下载测试密钥成功!",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }

                    }
                }.start();
            }
        } else {
            // 在Handler所在的线程中调用，该线程已有Looper
            Toast.makeText(m_context, "下载测试密钥失败!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the listener at any time, including mid-session, and later callbacks go to the new
     * one.
     */
    public void setListener(CSwiperStateChangedListener s) {
        m_listener = s;
    }
}
