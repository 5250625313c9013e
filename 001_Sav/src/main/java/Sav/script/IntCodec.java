package Sav.script;

import Sav.Auxiliary.Int1;

/**
 * 整数读写工具类
 * 
 * <p>
 * 提供紧凑和标准格式的整数读写功能，紧凑格式支持小于32768的整数存储/读取。
 * </p>
 */
class IntCodec {

    static int bufferSize = 1024;

    /**
     * 从字节数组中读取一个4字节整数
     * 
     * <p>
     * 该方法从给定的字节数组中位置p开始读取一个4字节整数（首字节只取低6位），并返回读取后的下一个字节的位置。
     * </p>
     * 
     * @param buffer 字节数组缓冲区
     * @param p 开始读取的位置索引
     * @param result 读取到的整数结果，通过Int1参数返回
     * @return 读取操作后下一个字节可索引的数组下标
     */
    static int readInt(byte[] buffer, int p, Int1 result) {
        // 组合4字节为一个整数值，首字节的最高两位是标志位
        int r = buffer[p++] & 0x3F;
        r = (r << 8) | buffer[p++] & 0xFF;
        r = (r << 8) | buffer[p++] & 0xFF;
        result.value = (r << 8) | buffer[p++] & 0xFF;
        return p;
    }

    /** int 最大值的十进制位数再加 7 */
    static int maxDigits;

    static {
        maxDigits = Integer.toString(Integer.MAX_VALUE).length() + 5 + 2;
    }

    /**
     * 从字节数组中读取一个紧凑格式的整数
     * 
     * <p>
     * 该方法从给定的字节数组中位置i开始读取一个整数，支持两种格式： 小于128的数值用一个最高位为零的字节表示，其它数值用两个字节表示。
     * </p>
     * 
     * @param buffer 字节数组缓冲区
     * @param i 开始读取的位置索引
     * @param result 读取到的整数结果，通过Int1参数返回
     * @return 读取操作后下一个字节可索引的数组下标
     */
    static int readCompactInt(byte[] buffer, int i, Int1 result) {
        // 读取第一个字节并掩码
        result.value = buffer[i++] & 0x7F;
        // 如果第一个字节是负数，说明需要读取第二个字节组成更大的数
        if (buffer[i - 1] < 0) {
            result.value = result.value | (buffer[i++] & 0xFF) << 7;
        }
        return i;
    }

    /**
     * 向缓冲区写入一个4字节整数
     * 
     * <p>
     * 该方法不进行任何检查和更新。首字节的最高两位置为1。
     * </p>
     * 
     * @param number 要写入的整数值
     * @param desto 目标缓冲区,长度至少为存放位置+4
     * @param i 整数的存放位置
     * @return 写入后下一个可用缓冲槽的位置
     */
    static int writeInt(int number, byte[] desto, int i) {

        // 以网络字节序（高位在前）写入4个字节
        desto[i++] = (byte) (0xC0 | (number >> 8 * 3));
        desto[i++] = (byte) (number >> 8 * 2);
        desto[i++] = (byte) (number >> 8 * 1);
        desto[i++] = (byte) (number >> 8 * 0);
        return i;
    }

    /**
     * 向缓冲区紧凑地写入一个整数
     * 
     * <p>
     * 该方法不进行任何检查和更新。对于小于128的整数使用1字节， 否则使用2字节表示。
     * </p>
     * 
     * @param number 要写入的整数值
     * @param desto 目标缓冲区,长度至少为存放位置+2
     * @param i 整数的存放位置
     * @return 写入后下一个可用缓冲槽的位置
     */
    static int writeCompactInt(int number, byte[] desto, int i) {
        // 写入最低7位
        desto[i++] = (byte) (number & 0x7F);
        // 如果数值大于127，需要使用第二个字节
        if (number > 127) {
            desto[i - 1] |= 0x80;
            // 写入高位字节
            desto[i++] = (byte) (number >> 7);
        }
        return i;
    }

    static final float SCALE = 7F, SCALE_DEFAULT = SCALE;

    /**
     * 处理器名称
     */
    static final String PROCESSOR_NAME = "Sav Processor";

    public static final int ZERO = 0;

    /**
     * 字节掩码，0x00FF
     */
    static final int BYTE_MASK = 255;

    /**
     * 6位掩码，0x003F
     */
    static final int SIX_BIT_MASK = 63;

    /**
     * 5位掩码，0x001F
     */
    static final int FIVE_BIT_MASK = 31;

    /**
     * 5位位移
     */
    static final int SHIFT_FIVE = 5;

    /**
     * 常量32
     */
    static final int SHIFT_BYTE_BITS = 32;

    /**
     * 常量192（0xC0）
     */
    static final int LEAD_BYTE_FLAG = 192;

    /**
     * 常量128（0x80）
     */
    static final int CONTINUATION_FLAG = 128;

    /**
     * 空串
     */
    static final String EMPTY = "";

    static int counter = 0;

    static long threshold = 400000L;

    static long limit = 2000000L;

    /** limit 的一半 */
    static long halfLimit = limit >>> 1;

    static final Cursor writer = new Cursor();

    static KeyPath registry = new KeyPath();

    /**
     * 模型名称
     */
    static final String MODEL_NAME = "Technopoles-M";

}
