package jp.co.zenvovex.and;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int android12splash = 0x7f07004f;

        public static int background      = 0x7f070050;

        public static int baseline_notifications_black_48dp = 0x7f070051;

        public static int launch_background               = 0x7f070077;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 0x7f0d0000;

        public static int app_icon_round = 0x7f0d0001;

        public static int icon_background = 0x7f0d0002;

        public static int icon_foreground = 0x7f0d0003;
    }

    public static final class raw {
        private raw() {}

        public static int bgm_live = 0x7f0e0000;

        public static int bgm_main = 0x7f0e0001;

        public static int bgm_quest = 0x7f0e0002;

        public static int bp_1     = 0x7f0e0003;

        public static int bp_10    = 0x7f0e0004;

        public static int bp_11    = 0x7f0e0005;

        public static int bp_12    = 0x7f0e0006;

        public static int bp_13    = 0x7f0e0007;

        public static int bp_14    = 0x7f0e0008;

        public static int bp_15    = 0x7f0e0009;

        public static int bp_16    = 0x7f0e000a;

        public static int bp_17    = 0x7f0e000b;

        public static int bp_18    = 0x7f0e000c;

        public static int bp_19    = 0x7f0e000d;

        public static int bp_2     = 0x7f0e000e;

        public static int bp_20    = 0x7f0e000f;

        public static int bp_21    = 0x7f0e0010;

        public static int bp_22    = 0x7f0e0011;

        public static int bp_23    = 0x7f0e0012;

        public static int bp_24    = 0x7f0e0013;

        public static int bp_25    = 0x7f0e0014;

        public static int bp_26    = 0x7f0e0015;

        public static int bp_27    = 0x7f0e0016;

        public static int bp_28    = 0x7f0e0017;

        public static int bp_29    = 0x7f0e0018;

        public static int bp_3     = 0x7f0e0019;

        public static int bp_30    = 0x7f0e001a;

        public static int bp_31    = 0x7f0e001b;

        public static int bp_32    = 0x7f0e001c;

        public static int bp_33    = 0x7f0e001d;

        public static int bp_34    = 0x7f0e001e;

        public static int bp_35    = 0x7f0e001f;

        public static int bp_36    = 0x7f0e0020;

        public static int bp_37    = 0x7f0e0021;

        public static int bp_4     = 0x7f0e0022;

        public static int bp_5     = 0x7f0e0023;

        public static int bp_6     = 0x7f0e0024;

        public static int bp_7     = 0x7f0e0025;

        public static int bp_8     = 0x7f0e0026;

        public static int bp_9     = 0x7f0e0027;

        public static int event_bgm_8021 = 0x7f0e002a;

        public static int goodnight_1 = 0x7f0e002c;

        public static int goodnight_10 = 0x7f0e002d;

        public static int goodnight_11 = 0x7f0e002e;

        public static int goodnight_12 = 0x7f0e002f;

        public static int goodnight_13 = 0x7f0e0030;

        public static int goodnight_14 = 0x7f0e0031;

        public static int goodnight_15 = 0x7f0e0032;

        public static int goodnight_16 = 0x7f0e0033;

        public static int goodnight_17 = 0x7f0e0034;

        public static int goodnight_18 = 0x7f0e0035;

        public static int goodnight_19 = 0x7f0e0036;

        public static int goodnight_2 = 0x7f0e0037;

        public static int goodnight_20 = 0x7f0e0038;

        public static int goodnight_21 = 0x7f0e0039;

        public static int goodnight_22 = 0x7f0e003a;

        public static int goodnight_23 = 0x7f0e003b;

        public static int goodnight_24 = 0x7f0e003c;

        public static int goodnight_25 = 0x7f0e003d;

        public static int goodnight_26 = 0x7f0e003e;

        public static int goodnight_27 = 0x7f0e003f;

        public static int goodnight_28 = 0x7f0e0040;

        public static int goodnight_29 = 0x7f0e0041;

        public static int goodnight_3 = 0x7f0e0042;

        public static int goodnight_30 = 0x7f0e0043;

        public static int goodnight_31 = 0x7f0e0044;

        public static int goodnight_32 = 0x7f0e0045;

        public static int goodnight_33 = 0x7f0e0046;

        public static int goodnight_34 = 0x7f0e0047;

        public static int goodnight_35 = 0x7f0e0048;

        public static int goodnight_36 = 0x7f0e0049;

        public static int goodnight_37 = 0x7f0e004a;

        public static int goodnight_38 = 0x7f0e004b;

        public static int goodnight_39 = 0x7f0e004c;

        public static int goodnight_4 = 0x7f0e004d;

        public static int goodnight_40 = 0x7f0e004e;

        public static int goodnight_41 = 0x7f0e004f;

        public static int goodnight_42 = 0x7f0e0050;

        public static int goodnight_43 = 0x7f0e0051;

        public static int goodnight_44 = 0x7f0e0052;

        public static int goodnight_45 = 0x7f0e0053;

        public static int goodnight_46 = 0x7f0e0054;

        public static int goodnight_47 = 0x7f0e0055;

        public static int goodnight_48 = 0x7f0e0056;

        public static int goodnight_49 = 0x7f0e0057;

        public static int goodnight_5 = 0x7f0e0058;

        public static int goodnight_50 = 0x7f0e0059;

        public static int goodnight_51 = 0x7f0e005a;

        public static int goodnight_52 = 0x7f0e005b;

        public static int goodnight_53 = 0x7f0e005c;

        public static int goodnight_54 = 0x7f0e005d;

        public static int goodnight_55 = 0x7f0e005e;

        public static int goodnight_56 = 0x7f0e005f;

        public static int goodnight_57 = 0x7f0e0060;

        public static int goodnight_58 = 0x7f0e0061;

        public static int goodnight_59 = 0x7f0e0062;

        public static int goodnight_6 = 0x7f0e0063;

        public static int goodnight_60 = 0x7f0e0064;

        public static int goodnight_61 = 0x7f0e0065;

        public static int goodnight_62 = 0x7f0e0066;

        public static int goodnight_63 = 0x7f0e0067;

        public static int goodnight_64 = 0x7f0e0068;

        public static int goodnight_65 = 0x7f0e0069;

        public static int goodnight_66 = 0x7f0e006a;

        public static int goodnight_67 = 0x7f0e006b;

        public static int goodnight_68 = 0x7f0e006c;

        public static int goodnight_69 = 0x7f0e006d;

        public static int goodnight_7 = 0x7f0e006e;

        public static int goodnight_70 = 0x7f0e006f;

        public static int goodnight_71 = 0x7f0e0070;

        public static int goodnight_72 = 0x7f0e0071;

        public static int goodnight_73 = 0x7f0e0072;

        public static int goodnight_74 = 0x7f0e0073;

        public static int goodnight_75 = 0x7f0e0074;

        public static int goodnight_76 = 0x7f0e0075;

        public static int goodnight_8 = 0x7f0e0076;

        public static int goodnight_9 = 0x7f0e0077;

        public static int m4a_high = 0x7f0e0078;

        public static int morning_1 = 0x7f0e0079;

        public static int morning_10 = 0x7f0e007a;

        public static int morning_11 = 0x7f0e007b;

        public static int morning_12 = 0x7f0e007c;

        public static int morning_13 = 0x7f0e007d;

        public static int morning_14 = 0x7f0e007e;

        public static int morning_15 = 0x7f0e007f;

        public static int morning_16 = 0x7f0e0080;

        public static int morning_17 = 0x7f0e0081;

        public static int morning_18 = 0x7f0e0082;

        public static int morning_19 = 0x7f0e0083;

        public static int morning_2 = 0x7f0e0084;

        public static int morning_20 = 0x7f0e0085;

        public static int morning_21 = 0x7f0e0086;

        public static int morning_22 = 0x7f0e0087;

        public static int morning_23 = 0x7f0e0088;

        public static int morning_24 = 0x7f0e0089;

        public static int morning_25 = 0x7f0e008a;

        public static int morning_26 = 0x7f0e008b;

        public static int morning_27 = 0x7f0e008c;

        public static int morning_28 = 0x7f0e008d;

        public static int morning_29 = 0x7f0e008e;

        public static int morning_3 = 0x7f0e008f;

        public static int morning_30 = 0x7f0e0090;

        public static int morning_31 = 0x7f0e0091;

        public static int morning_32 = 0x7f0e0092;

        public static int morning_33 = 0x7f0e0093;

        public static int morning_34 = 0x7f0e0094;

        public static int morning_35 = 0x7f0e0095;

        public static int morning_36 = 0x7f0e0096;

        public static int morning_37 = 0x7f0e0097;

        public static int morning_38 = 0x7f0e0098;

        public static int morning_39 = 0x7f0e0099;

        public static int morning_4 = 0x7f0e009a;

        public static int morning_40 = 0x7f0e009b;

        public static int morning_41 = 0x7f0e009c;

        public static int morning_42 = 0x7f0e009d;

        public static int morning_43 = 0x7f0e009e;

        public static int morning_44 = 0x7f0e009f;

        public static int morning_45 = 0x7f0e00a0;

        public static int morning_46 = 0x7f0e00a1;

        public static int morning_47 = 0x7f0e00a2;

        public static int morning_48 = 0x7f0e00a3;

        public static int morning_49 = 0x7f0e00a4;

        public static int morning_5 = 0x7f0e00a5;

        public static int morning_50 = 0x7f0e00a6;

        public static int morning_51 = 0x7f0e00a7;

        public static int morning_52 = 0x7f0e00a8;

        public static int morning_53 = 0x7f0e00a9;

        public static int morning_54 = 0x7f0e00aa;

        public static int morning_55 = 0x7f0e00ab;

        public static int morning_56 = 0x7f0e00ac;

        public static int morning_57 = 0x7f0e00ad;

        public static int morning_58 = 0x7f0e00ae;

        public static int morning_59 = 0x7f0e00af;

        public static int morning_6 = 0x7f0e00b0;

        public static int morning_60 = 0x7f0e00b1;

        public static int morning_61 = 0x7f0e00b2;

        public static int morning_62 = 0x7f0e00b3;

        public static int morning_63 = 0x7f0e00b4;

        public static int morning_64 = 0x7f0e00b5;

        public static int morning_65 = 0x7f0e00b6;

        public static int morning_66 = 0x7f0e00b7;

        public static int morning_67 = 0x7f0e00b8;

        public static int morning_68 = 0x7f0e00b9;

        public static int morning_69 = 0x7f0e00ba;

        public static int morning_7 = 0x7f0e00bb;

        public static int morning_70 = 0x7f0e00bc;

        public static int morning_71 = 0x7f0e00bd;

        public static int morning_72 = 0x7f0e00be;

        public static int morning_73 = 0x7f0e00bf;

        public static int morning_74 = 0x7f0e00c0;

        public static int morning_75 = 0x7f0e00c1;

        public static int morning_76 = 0x7f0e00c2;

        public static int morning_8 = 0x7f0e00c3;

        public static int morning_9 = 0x7f0e00c4;

        public static int zenvovex_1 = 0x7f0e00c5;

        public static int zenvovex_10 = 0x7f0e00c6;

        public static int zenvovex_100 = 0x7f0e00c7;

        public static int zenvovex_11 = 0x7f0e00c8;

        public static int zenvovex_12 = 0x7f0e00c9;

        public static int zenvovex_13 = 0x7f0e00ca;

        public static int zenvovex_14 = 0x7f0e00cb;

        public static int zenvovex_15 = 0x7f0e00cc;

        public static int zenvovex_16 = 0x7f0e00cd;

        public static int zenvovex_17 = 0x7f0e00ce;

        public static int zenvovex_18 = 0x7f0e00cf;

        public static int zenvovex_19 = 0x7f0e00d0;

        public static int zenvovex_2 = 0x7f0e00d1;

        public static int zenvovex_20 = 0x7f0e00d2;

        public static int zenvovex_21 = 0x7f0e00d3;

        public static int zenvovex_22 = 0x7f0e00d4;

        public static int zenvovex_23 = 0x7f0e00d5;

        public static int zenvovex_24 = 0x7f0e00d6;

        public static int zenvovex_25 = 0x7f0e00d7;

        public static int zenvovex_26 = 0x7f0e00d8;

        public static int zenvovex_27 = 0x7f0e00d9;

        public static int zenvovex_28 = 0x7f0e00da;

        public static int zenvovex_29 = 0x7f0e00db;

        public static int zenvovex_3 = 0x7f0e00dc;

        public static int zenvovex_30 = 0x7f0e00dd;

        public static int zenvovex_31 = 0x7f0e00de;

        public static int zenvovex_32 = 0x7f0e00df;

        public static int zenvovex_33 = 0x7f0e00e0;

        public static int zenvovex_34 = 0x7f0e00e1;

        public static int zenvovex_35 = 0x7f0e00e2;

        public static int zenvovex_36 = 0x7f0e00e3;

        public static int zenvovex_37 = 0x7f0e00e4;

        public static int zenvovex_4 = 0x7f0e00e5;

        public static int zenvovex_5 = 0x7f0e00e6;

        public static int zenvovex_6 = 0x7f0e00e7;

        public static int zenvovex_7 = 0x7f0e00e8;

        public static int zenvovex_8 = 0x7f0e00e9;

        public static int zenvovex_9 = 0x7f0e00ea;

        public static int nv_97500011_11_01_et6cc = 0x7f0e00eb;

        public static int nv_97500011_11_02_zc2vs = 0x7f0e00ec;

        public static int nv_97500011_11_03_gu2fa = 0x7f0e00ed;

        public static int nv_97500011_15_01_vk5jz = 0x7f0e00ee;

        public static int nv_97500011_15_02_ra3gb = 0x7f0e00ef;

        public static int nv_97500011_15_03_jt2sn = 0x7f0e00f0;

        public static int nv_97500011_15_04_g35sf = 0x7f0e00f1;

        public static int nv_97500011_15_05_up9zp = 0x7f0e00f2;

        public static int nv_97500011_15_06_gx7rj = 0x7f0e00f3;

        public static int nv_97500011_31_01_ah2pm = 0x7f0e00f4;

        public static int nv_97500011_31_02_2e2tk = 0x7f0e00f5;

        public static int nv_97500011_31_03_6y5va = 0x7f0e00f6;

        public static int nv_97500011_31_04_kn7py = 0x7f0e00f7;

        public static int nv_97500011_31_05_br7ne = 0x7f0e00f8;

        public static int nv_97500011_31_06_fk9cv = 0x7f0e00f9;

        public static int nv_97500011_31_07_mc9tk = 0x7f0e00fa;

        public static int nv_97500011_31_08_je5np = 0x7f0e00fb;

        public static int nv_97500011_31_09_2k3gu = 0x7f0e00fc;

        public static int nv_97501011_11_01_r58mj = 0x7f0e00fd;

        public static int nv_97501011_11_02_9r7mn = 0x7f0e00fe;

        public static int nv_97501011_11_03_tk4rc = 0x7f0e00ff;

        public static int nv_97501011_11_04_ff6xn = 0x7f0e0100;

        public static int nv_97501011_11_05_ud5tx = 0x7f0e0101;

        public static int nv_97501011_11_06_tn7tx = 0x7f0e0102;

        public static int nv_97501011_11_07_c67ff = 0x7f0e0103;

        public static int nv_97501011_11_08_836zd = 0x7f0e0104;

        public static int nv_97501011_11_09_eu3nj = 0x7f0e0105;

        public static int nv_97501011_11_10_au2su = 0x7f0e0106;

        public static int nv_97501011_11_11_xa4at = 0x7f0e0107;

        public static int nv_97501011_11_12_sg6ne = 0x7f0e0108;

        public static int nv_97501011_11_13_ak8um = 0x7f0e0109;

        public static int nv_97501011_11_14_ah2nh = 0x7f0e010a;

        public static int nv_97501011_11_15_fn6mr = 0x7f0e010b;

        public static int nv_97501011_11_16_3g5fd = 0x7f0e010c;

        public static int nv_97501011_11_17_ba3em = 0x7f0e010d;

        public static int nv_97501011_11_18_dr4gk = 0x7f0e010e;

        public static int nv_97501011_15_01_km4ef = 0x7f0e010f;

        public static int nv_97501011_15_02_ny4cp = 0x7f0e0110;

        public static int nv_97501011_15_03_ce5fh = 0x7f0e0111;

        public static int nv_97501011_15_04_6h9ph = 0x7f0e0112;

        public static int nv_97501011_15_05_a82sc = 0x7f0e0113;

        public static int nv_97501011_15_06_mx8hp = 0x7f0e0114;

        public static int nv_97501011_31_01_sp3ua = 0x7f0e0115;

        public static int nv_97501011_31_02_rf3cm = 0x7f0e0116;

        public static int nv_97501011_31_03_b79ut = 0x7f0e0117;

        public static int nv_97501011_31_04_8c6bd = 0x7f0e0118;

        public static int nv_97501011_31_05_f64hk = 0x7f0e0119;

        public static int nv_97501011_31_06_tb4kh = 0x7f0e011a;

        public static int nv_97501011_31_07_te7sb = 0x7f0e011b;

        public static int nv_97501021_11_01_j99gj = 0x7f0e011c;

        public static int nv_97501021_11_02_gy5hj = 0x7f0e011d;

        public static int nv_97501021_11_03_ns5ab = 0x7f0e011e;

        public static int nv_97501021_11_04_vr3mn = 0x7f0e011f;

        public static int nv_97501021_11_05_yf9ha = 0x7f0e0120;

        public static int nv_97501021_11_06_jm5nx = 0x7f0e0121;

        public static int nv_97501021_11_07_va3ag = 0x7f0e0122;

        public static int nv_97501021_11_08_vm8ku = 0x7f0e0123;

        public static int nv_97501021_11_09_ee3bs = 0x7f0e0124;

        public static int nv_97501021_11_10_x92td = 0x7f0e0125;

        public static int nv_97501021_11_11_sy5rv = 0x7f0e0126;

        public static int nv_97501021_11_12_xh2bb = 0x7f0e0127;

        public static int nv_97501021_11_13_yk7nz = 0x7f0e0128;

        public static int nv_97501021_11_14_xa8fh = 0x7f0e0129;

        public static int nv_97501021_11_15_z94gc = 0x7f0e012a;

        public static int nv_97501021_11_16_am3me = 0x7f0e012b;

        public static int nv_97501021_11_17_nc9gs = 0x7f0e012c;

        public static int nv_97501021_11_18_s99zd = 0x7f0e012d;

        public static int nv_97501021_11_19_zz9xm = 0x7f0e012e;

        public static int nv_97501021_15_01_mc5ja = 0x7f0e012f;

        public static int nv_97501021_15_02_ev2sy = 0x7f0e0130;

        public static int nv_97501021_15_03_x64ju = 0x7f0e0131;

        public static int nv_97501021_15_04_uh7yt = 0x7f0e0132;

        public static int nv_97501021_15_05_9y4gx = 0x7f0e0133;

        public static int nv_97501021_15_06_rb4cc = 0x7f0e0134;

        public static int nv_97501021_15_07_e67nm = 0x7f0e0135;

        public static int nv_97501021_15_08_cr9vu = 0x7f0e0136;

        public static int nv_97501021_15_09_uc8pu = 0x7f0e0137;

        public static int nv_97501021_15_10_tk4kn = 0x7f0e0138;

        public static int nv_97501021_15_11_zb2dy = 0x7f0e0139;

        public static int nv_97501021_31_01_bu9xj = 0x7f0e013a;

        public static int nv_97501021_31_02_2d3zc = 0x7f0e013b;

        public static int nv_97501021_31_03_7p3mx = 0x7f0e013c;

        public static int nv_97501021_31_04_av7ph = 0x7f0e013d;

        public static int nv_97501021_31_05_tp9cf = 0x7f0e013e;

        public static int nv_97501021_31_06_vt7sf = 0x7f0e013f;

        public static int nv_97501021_31_07_4t5vn = 0x7f0e0140;

        public static int nv_97501021_31_08_h44zv = 0x7f0e0141;

        public static int nv_97501021_31_09_fg3ec = 0x7f0e0142;

        public static int nv_97501021_31_10_tz5kb = 0x7f0e0143;

        public static int nv_97501021_31_11_6g8fp = 0x7f0e0144;

        public static int nv_97501021_31_12_bu7rt = 0x7f0e0145;

        public static int nv_97501021_31_13_md4gy = 0x7f0e0146;

        public static int nv_97501031_11_01_f77md = 0x7f0e0147;

        public static int nv_97501031_11_02_uh9mm = 0x7f0e0148;

        public static int nv_97501031_11_03_pc3bf = 0x7f0e0149;

        public static int nv_97501031_11_04_dx2zc = 0x7f0e014a;

        public static int nv_97501031_11_05_b29zb = 0x7f0e014b;

        public static int nv_97501031_11_06_839sc = 0x7f0e014c;

        public static int nv_97501031_11_07_7m4gd = 0x7f0e014d;

        public static int nv_97501031_11_08_az9gg = 0x7f0e014e;

        public static int nv_97501031_15_01_5d8cp = 0x7f0e014f;

        public static int nv_97501031_15_02_2n2yt = 0x7f0e0150;

        public static int nv_97501031_15_03_dm6ka = 0x7f0e0151;

        public static int nv_97501031_15_04_ps2hj = 0x7f0e0152;

        public static int nv_97501031_15_05_983uz = 0x7f0e0153;

        public static int nv_97501031_15_06_rh5pv = 0x7f0e0154;

        public static int nv_97501031_15_07_ef2jc = 0x7f0e0155;

        public static int nv_97501031_31_01_yp9dz = 0x7f0e0156;

        public static int nv_97501031_31_02_x69tr = 0x7f0e0157;

        public static int nv_97501031_31_03_hc8yd = 0x7f0e0158;

        public static int nv_97501031_31_04_pr5uh = 0x7f0e0159;

        public static int nv_97501031_31_05_xd8ad = 0x7f0e015a;

        public static int nv_97501031_31_06_pc8px = 0x7f0e015b;

        public static int nv_97501031_31_07_td9sg = 0x7f0e015c;

        public static int nv_97501031_31_08_xk4eg = 0x7f0e015d;

        public static int nv_97501031_31_09_de5ea = 0x7f0e015e;

        public static int nv_97501031_31_10_pv3cg = 0x7f0e015f;

        public static int nv_97501031_31_11_k62dn = 0x7f0e0160;

        public static int nv_97501041_11_01_aj9vu = 0x7f0e0161;

        public static int nv_97501041_11_02_s58sn = 0x7f0e0162;

        public static int nv_97501041_11_03_p64mm = 0x7f0e0163;

        public static int nv_97501041_11_04_ez4sp = 0x7f0e0164;

        public static int nv_97501041_11_05_sr7ea = 0x7f0e0165;

        public static int nv_97501041_11_06_fv3jd = 0x7f0e0166;

        public static int nv_97501041_11_07_fs8vv = 0x7f0e0167;

        public static int nv_97501041_11_08_p59fh = 0x7f0e0168;

        public static int nv_97501041_15_01_hk6xt = 0x7f0e0169;

        public static int nv_97501041_15_02_df6dy = 0x7f0e016a;

        public static int nv_97501041_15_03_cz4ve = 0x7f0e016b;

        public static int nv_97501041_31_01_hb2bj = 0x7f0e016c;

        public static int nv_97501041_31_02_kt2px = 0x7f0e016d;

        public static int nv_97501041_31_03_bs4ph = 0x7f0e016e;

        public static int nv_97501041_31_04_tn7jj = 0x7f0e016f;

        public static int nv_97501041_31_05_5b5sh = 0x7f0e0170;

        public static int nv_97501041_31_06_z42ge = 0x7f0e0171;

        public static int nv_97501041_31_07_vb2tg = 0x7f0e0172;

        public static int nv_97501041_31_08_ke2uu = 0x7f0e0173;

        public static int nv_97501041_31_09_sn5dt = 0x7f0e0174;

        public static int nv_97501041_31_10_kr8rn = 0x7f0e0175;

        public static int nv_97501041_31_11_9v7uh = 0x7f0e0176;

        public static int nv_97501051_11_01_mn4sp = 0x7f0e0177;

        public static int nv_97501051_11_02_av4rr = 0x7f0e0178;

        public static int nv_97501051_11_03_gd4zc = 0x7f0e0179;

        public static int nv_97501051_11_04_6e7fx = 0x7f0e017a;

        public static int nv_97501051_11_05_595yg = 0x7f0e017b;

        public static int nv_97501051_11_06_s74gb = 0x7f0e017c;

        public static int nv_97501051_11_07_ar6jd = 0x7f0e017d;

        public static int nv_97501051_11_08_vr2fd = 0x7f0e017e;

        public static int nv_97501051_11_09_th4ua = 0x7f0e017f;

        public static int nv_97501051_11_10_p94re = 0x7f0e0180;

        public static int nv_97501051_11_11_5t7fy = 0x7f0e0181;

        public static int nv_97501051_11_12_2a7nk = 0x7f0e0182;

        public static int nv_97501051_11_13_3n6na = 0x7f0e0183;

        public static int nv_97501051_15_01_vg3ec = 0x7f0e0184;

        public static int nv_97501051_15_02_et9hx = 0x7f0e0185;

        public static int nv_97501051_15_03_h66cn = 0x7f0e0186;

        public static int nv_97501051_31_01_2b3ts = 0x7f0e0187;

        public static int nv_97501051_31_02_3z7vy = 0x7f0e0188;

        public static int nv_97501051_31_03_pd7xh = 0x7f0e0189;

        public static int nv_97502011_11_01_vu5ua = 0x7f0e018a;

        public static int nv_97502011_11_02_jd7vv = 0x7f0e018b;

        public static int nv_97502011_11_03_un4jm = 0x7f0e018c;

        public static int nv_97502011_11_04_xf2ev = 0x7f0e018d;

        public static int nv_97502011_11_05_sm4gy = 0x7f0e018e;

        public static int nv_97502011_11_06_xr4gx = 0x7f0e018f;

        public static int nv_97502011_11_07_et8kg = 0x7f0e0190;

        public static int nv_97502011_15_01_yh3rs = 0x7f0e0191;

        public static int nv_97502011_15_02_3h6ke = 0x7f0e0192;

        public static int nv_97502011_15_03_ha4yy = 0x7f0e0193;

        public static int nv_97502011_15_04_2p2zt = 0x7f0e0194;

        public static int nv_97502011_15_05_uj4dg = 0x7f0e0195;

        public static int nv_97502011_15_06_dz6gm = 0x7f0e0196;

        public static int nv_97502011_15_07_5s5ag = 0x7f0e0197;

        public static int nv_97502011_15_08_7h5zu = 0x7f0e0198;

        public static int nv_97502011_15_09_pg5ez = 0x7f0e0199;

        public static int nv_97502011_15_10_fj3yn = 0x7f0e019a;

        public static int nv_97502011_15_11_rs7xg = 0x7f0e019b;

        public static int nv_97502011_15_12_dg9du = 0x7f0e019c;

        public static int nv_97502011_15_13_du2en = 0x7f0e019d;

        public static int nv_97502011_15_14_zf6xe = 0x7f0e019e;

        public static int nv_97502011_15_15_s83dv = 0x7f0e019f;

        public static int nv_97502011_15_16_d93mf = 0x7f0e01a0;

        public static int nv_97502011_15_17_4e5kp = 0x7f0e01a1;

        public static int nv_97502011_15_18_gd3me = 0x7f0e01a2;

        public static int nv_97502011_15_19_9f7tj = 0x7f0e01a3;

        public static int nv_97502011_15_20_gn9pv = 0x7f0e01a4;

        public static int nv_97502011_15_21_pk5nc = 0x7f0e01a5;

        public static int nv_97502011_31_01_bu6yd = 0x7f0e01a6;

        public static int nv_97502011_31_02_au5vu = 0x7f0e01a7;

        public static int nv_97502011_31_03_es7cp = 0x7f0e01a8;

        public static int nv_97502011_31_04_kg8sf = 0x7f0e01a9;

        public static int nv_97502011_31_05_hn9sm = 0x7f0e01aa;

        public static int nv_97502011_31_06_kv6dc = 0x7f0e01ab;

        public static int nv_97502011_31_07_zt8nb = 0x7f0e01ac;

        public static int nv_97502021_11_01_km8yp = 0x7f0e01ad;

        public static int nv_97502021_11_02_yc2ku = 0x7f0e01ae;

        public static int nv_97502021_11_03_hz4pn = 0x7f0e01af;

        public static int nv_97502021_11_04_jn2dp = 0x7f0e01b0;

        public static int nv_97502021_15_01_7m2fz = 0x7f0e01b1;

        public static int nv_97502021_15_02_ae6yn = 0x7f0e01b2;

        public static int nv_97502021_15_03_t92ve = 0x7f0e01b3;

        public static int nv_97502021_15_04_7r2rb = 0x7f0e01b4;

        public static int nv_97502021_15_05_ba6tt = 0x7f0e01b5;

        public static int nv_97502021_15_06_pd4vy = 0x7f0e01b6;

        public static int nv_97502021_15_07_u89md = 0x7f0e01b7;

        public static int nv_97502021_15_08_3p9ts = 0x7f0e01b8;

        public static int nv_97502021_15_09_ax8fa = 0x7f0e01b9;

        public static int nv_97502021_15_10_k74xt = 0x7f0e01ba;

        public static int nv_97502021_15_11_da5ym = 0x7f0e01bb;

        public static int nv_97502021_15_12_c52ds = 0x7f0e01bc;

        public static int nv_97502021_15_13_ju9mg = 0x7f0e01bd;

        public static int nv_97502021_15_14_pu2fp = 0x7f0e01be;

        public static int nv_97502021_15_15_7a9kn = 0x7f0e01bf;

        public static int nv_97502021_15_16_7n5ne = 0x7f0e01c0;

        public static int nv_97502021_15_17_st4az = 0x7f0e01c1;

        public static int nv_97502021_15_18_yv6px = 0x7f0e01c2;

        public static int nv_97502021_15_19_j69ev = 0x7f0e01c3;

        public static int nv_97502021_31_01_zr4tu = 0x7f0e01c4;

        public static int nv_97502021_31_02_hr6mt = 0x7f0e01c5;

        public static int nv_97502021_31_03_ge3yg = 0x7f0e01c6;

        public static int nv_97502021_31_04_ak4hp = 0x7f0e01c7;

        public static int nv_97502021_31_05_ps7br = 0x7f0e01c8;

        public static int nv_97502021_31_06_262xy = 0x7f0e01c9;

        public static int nv_97502031_15_01_fg5un = 0x7f0e01ca;

        public static int nv_97502031_15_02_4h6ds = 0x7f0e01cb;

        public static int nv_97502031_15_03_np3fm = 0x7f0e01cc;

        public static int nv_97502031_15_04_et7zd = 0x7f0e01cd;

        public static int nv_97502031_15_05_nk7jf = 0x7f0e01ce;

        public static int nv_97502031_15_06_3r5hz = 0x7f0e01cf;

        public static int nv_97502031_15_07_er2vc = 0x7f0e01d0;

        public static int nv_97502031_15_08_cj6dm = 0x7f0e01d1;

        public static int nv_97502031_15_09_ha8dx = 0x7f0e01d2;

        public static int nv_97502031_15_10_sk2cn = 0x7f0e01d3;

        public static int nv_97502041_11_01_sb7gu = 0x7f0e01d4;

        public static int nv_97502041_11_02_7p8jd = 0x7f0e01d5;

        public static int nv_97502041_15_01_bx7ku = 0x7f0e01d6;

        public static int nv_97502041_15_02_bz2gk = 0x7f0e01d7;

        public static int nv_97502041_15_03_6v7te = 0x7f0e01d8;

        public static int nv_97502041_15_04_dy9cz = 0x7f0e01d9;

        public static int nv_97502041_15_05_sn6kr = 0x7f0e01da;

        public static int nv_97502041_15_06_xa7vg = 0x7f0e01db;

        public static int nv_97502041_15_07_tk5hn = 0x7f0e01dc;

        public static int nv_97502041_15_08_sm4xc = 0x7f0e01dd;

        public static int nv_97502041_15_09_ve3an = 0x7f0e01de;

        public static int nv_97502041_15_10_3y4bv = 0x7f0e01df;

        public static int nv_97502041_15_11_ba8vb = 0x7f0e01e0;

        public static int nv_97502041_31_01_tt2dd = 0x7f0e01e1;

        public static int nv_97502041_31_02_ze6mk = 0x7f0e01e2;

        public static int nv_97502041_31_03_x36vz = 0x7f0e01e3;

        public static int nv_97502041_31_04_rh7tm = 0x7f0e01e4;

        public static int nv_97502041_31_05_eb7ap = 0x7f0e01e5;

        public static int nv_97502041_31_06_pe8vt = 0x7f0e01e6;

        public static int nv_97502051_11_01_9v5tx = 0x7f0e01e7;

        public static int nv_97502051_15_01_f44ya = 0x7f0e01e8;

        public static int nv_97502051_15_02_zv9vy = 0x7f0e01e9;

        public static int nv_97502051_15_03_7d2hh = 0x7f0e01ea;

        public static int nv_97502051_15_04_hr7xm = 0x7f0e01eb;

        public static int nv_97502051_15_05_e73hn = 0x7f0e01ec;

        public static int nv_97502051_15_06_dp7gp = 0x7f0e01ed;

        public static int nv_97502051_15_07_d34hf = 0x7f0e01ee;

        public static int nv_97502051_15_08_8c5bg = 0x7f0e01ef;

        public static int nv_97502051_15_09_hb9vu = 0x7f0e01f0;

        public static int nv_97502051_15_10_xu3dm = 0x7f0e01f1;

        public static int nv_97502051_15_11_374pn = 0x7f0e01f2;

        public static int nv_97502051_15_12_mj9sc = 0x7f0e01f3;

        public static int nv_97502051_15_13_mx6nn = 0x7f0e01f4;

        public static int nv_97502051_15_14_je4pg = 0x7f0e01f5;

        public static int nv_97502051_15_15_jk8fc = 0x7f0e01f6;

        public static int nv_97502051_15_16_269mt = 0x7f0e01f7;

        public static int nv_97502051_15_17_cs6br = 0x7f0e01f8;

        public static int nv_97502051_15_18_dg9rk = 0x7f0e01f9;

        public static int nv_97502051_15_19_ng2ab = 0x7f0e01fa;

        public static int nv_97502051_15_20_5j8ge = 0x7f0e01fb;

        public static int nv_97502051_15_21_bs9ph = 0x7f0e01fc;

        public static int nv_97502051_15_22_458hu = 0x7f0e01fd;

        public static int nv_97502051_31_01_9m8tf = 0x7f0e01fe;

        public static int nv_97503011_31_01_xe4rm = 0x7f0e01ff;

        public static int nv_97503011_31_02_dr3yz = 0x7f0e0200;

        public static int nv_97503011_31_03_hk4ff = 0x7f0e0201;

        public static int nv_97503011_31_04_bz7pf = 0x7f0e0202;

        public static int nv_97503011_31_05_nh4bs = 0x7f0e0203;

        public static int nv_97503011_31_06_yp3ta = 0x7f0e0204;

        public static int nv_97503011_31_07_dr7nt = 0x7f0e0205;

        public static int nv_97503011_31_08_8g9uc = 0x7f0e0206;

        public static int nv_97503011_31_09_3v4zp = 0x7f0e0207;

        public static int nv_97503011_31_10_jf5uu = 0x7f0e0208;

        public static int nv_97503011_31_11_pb2yd = 0x7f0e0209;

        public static int nv_97503011_31_12_8e3gb = 0x7f0e020a;

        public static int nv_97503011_31_13_yc7hf = 0x7f0e020b;

        public static int nv_97503011_31_14_hc6gs = 0x7f0e020c;

        public static int nv_97503011_31_15_xj5gd = 0x7f0e020d;

        public static int nv_97503011_31_16_n44sk = 0x7f0e020e;

        public static int nv_97503011_31_17_xr9tk = 0x7f0e020f;

        public static int nv_97503011_31_18_v63ps = 0x7f0e0210;

        public static int nv_97503011_31_19_cf5ey = 0x7f0e0211;

        public static int nv_97503021_11_01_am7pg = 0x7f0e0212;

        public static int nv_97503021_11_02_tr7gy = 0x7f0e0213;

        public static int nv_97503021_15_01_896eg = 0x7f0e0214;

        public static int nv_97503021_15_02_3p2fe = 0x7f0e0215;

        public static int nv_97503021_15_03_gt9uu = 0x7f0e0216;

        public static int nv_97503021_15_04_zd7kx = 0x7f0e0217;

        public static int nv_97503021_31_01_vz9sz = 0x7f0e0218;

        public static int nv_97503021_31_02_8y4am = 0x7f0e0219;

        public static int nv_97503021_31_03_k26pz = 0x7f0e021a;

        public static int nv_97503021_31_04_xf5js = 0x7f0e021b;

        public static int nv_97503021_31_05_gv3cd = 0x7f0e021c;

        public static int nv_97503021_31_06_ty4gx = 0x7f0e021d;

        public static int nv_97503021_31_07_ub7af = 0x7f0e021e;

        public static int nv_97503021_31_08_kj5nz = 0x7f0e021f;

        public static int nv_97503021_31_09_xf9ey = 0x7f0e0220;

        public static int nv_97503021_31_10_yh3ab = 0x7f0e0221;

        public static int nv_97503021_31_11_ce8tc = 0x7f0e0222;

        public static int nv_97503021_31_12_td8kc = 0x7f0e0223;

        public static int nv_97503021_31_13_b78pa = 0x7f0e0224;

        public static int nv_97503021_31_14_2d2un = 0x7f0e0225;

        public static int nv_97503021_31_15_yj2jz = 0x7f0e0226;

        public static int nv_97503021_31_16_xz8rp = 0x7f0e0227;

        public static int nv_97503021_31_17_ev3sf = 0x7f0e0228;

        public static int nv_97503021_31_18_uy9nf = 0x7f0e0229;

        public static int nv_97503031_11_01_eg5sn = 0x7f0e022a;

        public static int nv_97503031_15_01_g35yg = 0x7f0e022b;

        public static int nv_97503031_31_01_sk6ru = 0x7f0e022c;

        public static int nv_97503031_31_02_8n3bm = 0x7f0e022d;

        public static int nv_97503031_31_03_mz2jf = 0x7f0e022e;

        public static int nv_97503031_31_04_nm3rn = 0x7f0e022f;

        public static int nv_97503031_31_05_gy7mm = 0x7f0e0230;

        public static int nv_97503031_31_06_rx5ap = 0x7f0e0231;

        public static int nv_97503031_31_07_2y8hz = 0x7f0e0232;

        public static int nv_97503031_31_08_ba3uf = 0x7f0e0233;

        public static int nv_97503031_31_09_ba8yj = 0x7f0e0234;

        public static int nv_97503031_31_10_gx5vc = 0x7f0e0235;

        public static int nv_97503031_31_11_tm2yd = 0x7f0e0236;

        public static int nv_97503031_31_12_t48xa = 0x7f0e0237;

        public static int nv_97503031_31_13_284yh = 0x7f0e0238;

        public static int nv_97503031_31_14_s53uf = 0x7f0e0239;

        public static int nv_97503031_31_15_nt4ed = 0x7f0e023a;

        public static int nv_97503031_31_16_sc9zs = 0x7f0e023b;

        public static int nv_97503031_31_17_ed3ry = 0x7f0e023c;

        public static int nv_97503031_31_18_xy8yp = 0x7f0e023d;

        public static int nv_97503031_31_19_p65bj = 0x7f0e023e;

        public static int nv_97503031_31_20_uc7jr = 0x7f0e023f;

        public static int nv_97503031_31_21_eg9sc = 0x7f0e0240;

        public static int nv_97503031_31_22_sx5nh = 0x7f0e0241;

        public static int nv_97503031_31_23_7u4jc = 0x7f0e0242;

        public static int nv_97503041_11_01_jx7pz = 0x7f0e0243;

        public static int nv_97503041_11_02_t95aj = 0x7f0e0244;

        public static int nv_97503041_11_03_zp9jd = 0x7f0e0245;

        public static int nv_97503041_15_01_mz7ks = 0x7f0e0246;

        public static int nv_97503041_15_02_e53cs = 0x7f0e0247;

        public static int nv_97503041_31_01_2a3ng = 0x7f0e0248;

        public static int nv_97503041_31_02_dm3hn = 0x7f0e0249;

        public static int nv_97503041_31_03_z53vy = 0x7f0e024a;

        public static int nv_97503041_31_04_yd9rg = 0x7f0e024b;

        public static int nv_97503041_31_05_uc9kj = 0x7f0e024c;

        public static int nv_97503041_31_06_bg4cb = 0x7f0e024d;

        public static int nv_97503041_31_07_nz2ge = 0x7f0e024e;

        public static int nv_97503041_31_08_499je = 0x7f0e024f;

        public static int nv_97503041_31_09_xy2sb = 0x7f0e0250;

        public static int nv_97503041_31_10_yt6cd = 0x7f0e0251;

        public static int nv_97503041_31_11_a43fv = 0x7f0e0252;

        public static int nv_97503041_31_12_tb7ej = 0x7f0e0253;

        public static int nv_97503041_31_13_xy4bh = 0x7f0e0254;

        public static int nv_97503041_31_14_sa5dn = 0x7f0e0255;

        public static int nv_97503041_31_15_nm9be = 0x7f0e0256;

        public static int nv_97503041_31_16_bt6mt = 0x7f0e0257;

        public static int nv_97503041_31_17_hz7py = 0x7f0e0258;

        public static int nv_97503041_31_18_mb9at = 0x7f0e0259;

        public static int nv_97503041_31_19_hj2mk = 0x7f0e025a;

        public static int nv_97503041_31_20_cx8de = 0x7f0e025b;

        public static int nv_97503041_31_21_r89tk = 0x7f0e025c;

        public static int nv_97503041_31_22_eu6ch = 0x7f0e025d;

        public static int nv_97503051_11_01_yc9rj = 0x7f0e025e;

        public static int nv_97503051_11_02_be9ux = 0x7f0e025f;

        public static int nv_97503051_11_03_by2uv = 0x7f0e0260;

        public static int nv_97503051_11_04_j68nx = 0x7f0e0261;

        public static int nv_97503051_11_05_f83gh = 0x7f0e0262;

        public static int nv_97503051_11_06_tx7jp = 0x7f0e0263;

        public static int nv_97503051_11_07_p26uy = 0x7f0e0264;

        public static int nv_97503051_15_01_ts6tv = 0x7f0e0265;

        public static int nv_97503051_15_02_rs5se = 0x7f0e0266;

        public static int nv_97503051_15_03_4u5pa = 0x7f0e0267;

        public static int nv_97503051_15_04_jn4hf = 0x7f0e0268;

        public static int nv_97503051_15_05_vf2fb = 0x7f0e0269;

        public static int nv_97503051_15_06_tc4am = 0x7f0e026a;

        public static int nv_97503051_15_07_jr6zj = 0x7f0e026b;

        public static int nv_97503051_31_01_jh6ex = 0x7f0e026c;

        public static int nv_97503051_31_02_8m3yu = 0x7f0e026d;

        public static int nv_97503051_31_03_be4ak = 0x7f0e026e;

        public static int nv_97503051_31_04_nd7ua = 0x7f0e026f;

        public static int nv_97503051_31_06_jr9hx = 0x7f0e0270;

        public static int nv_97503051_31_07_kn4bj = 0x7f0e0271;

        public static int nv_97503051_31_08_x95us = 0x7f0e0272;

        public static int nv_97503051_31_09_zt9dz = 0x7f0e0273;

        public static int nv_97503051_31_10_xm4ra = 0x7f0e0274;

        public static int nv_97503051_31_11_9u6ph = 0x7f0e0275;

        public static int nv_97503051_31_12_yb5vk = 0x7f0e0276;

        public static int nv_97503051_31_13_ek3ek = 0x7f0e0277;

        public static int nv_97503051_31_15_hz4ff = 0x7f0e0278;

        public static int nv_97503051_31_16_eu6fd = 0x7f0e0279;

        public static int nv_97503051_31_17_ru5ne = 0x7f0e027a;

        public static int nv_97503051_31_18_un7ck = 0x7f0e027b;

        public static int se_close  = 0x7f0e027c;

        public static int se_main   = 0x7f0e027d;

        public static int se_normal = 0x7f0e027e;

        public static int se_notification = 0x7f0e027f;

        public static int se_popup  = 0x7f0e0280;

        public static int stamina_1 = 0x7f0e0281;

        public static int stamina_10 = 0x7f0e0282;

        public static int stamina_11 = 0x7f0e0283;

        public static int stamina_12 = 0x7f0e0284;

        public static int stamina_13 = 0x7f0e0285;

        public static int stamina_14 = 0x7f0e0286;

        public static int stamina_15 = 0x7f0e0287;

        public static int stamina_16 = 0x7f0e0288;

        public static int stamina_17 = 0x7f0e0289;

        public static int stamina_18 = 0x7f0e028a;

        public static int stamina_19 = 0x7f0e028b;

        public static int stamina_2 = 0x7f0e028c;

        public static int stamina_20 = 0x7f0e028d;

        public static int stamina_21 = 0x7f0e028e;

        public static int stamina_22 = 0x7f0e028f;

        public static int stamina_23 = 0x7f0e0290;

        public static int stamina_24 = 0x7f0e0291;

        public static int stamina_25 = 0x7f0e0292;

        public static int stamina_26 = 0x7f0e0293;

        public static int stamina_27 = 0x7f0e0294;

        public static int stamina_28 = 0x7f0e0295;

        public static int stamina_29 = 0x7f0e0296;

        public static int stamina_3 = 0x7f0e0297;

        public static int stamina_30 = 0x7f0e0298;

        public static int stamina_31 = 0x7f0e0299;

        public static int stamina_32 = 0x7f0e029a;

        public static int stamina_33 = 0x7f0e029b;

        public static int stamina_34 = 0x7f0e029c;

        public static int stamina_35 = 0x7f0e029d;

        public static int stamina_36 = 0x7f0e029e;

        public static int stamina_37 = 0x7f0e029f;

        public static int stamina_4 = 0x7f0e02a0;

        public static int stamina_5 = 0x7f0e02a1;

        public static int stamina_6 = 0x7f0e02a2;

        public static int stamina_7 = 0x7f0e02a3;

        public static int stamina_8 = 0x7f0e02a4;

        public static int stamina_9 = 0x7f0e02a5;
    }

    public static final class string {
        private string() {}

        public static int app_name        = 0x7f0f0021;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0029;

        public static int default_web_client_id    = 0x7f0f003d;

        public static int firebase_database_url    = 0x7f0f004b;

        public static int game_services_project_id = 0x7f0f004c;

        public static int gcm_defaultSenderId      = 0x7f0f004d;

        public static int google_api_key           = 0x7f0f004e;

        public static int google_app_id            = 0x7f0f004f;

        public static int google_crash_reporting_api_key = 0x7f0f0050;

        public static int google_storage_bucket    = 0x7f0f0051;

        public static int package_name             = 0x7f0f0053;

        public static int project_id               = 0x7f0f0055;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f1000a3;

        public static int NormalTheme = 0x7f1000a4;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f120003;
    }
}
