package com.telbevex.tarlite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class raw {
        public static final int a_blue=0x7f030000;
        public static final int a_cyan=0x7f030001;
        public static final int a_magenta=0x7f030002;
        public static final int a_red=0x7f030003;
        public static final int a_white=0x7f030004;
        public static final int a_yellow=0x7f030005;
        public static final int ap2=0x7f030006;
        public static final int ap2_g=0x7f030007;
        public static final int b_blue=0x7f030008;
        public static final int b_cyan=0x7f030009;
        public static final int b_green=0x7f03000a;
        public static final int b_magenta=0x7f03000b;
        public static final int b_red=0x7f03000c;
        public static final int b_white=0x7f03000d;
        public static final int b_yellow=0x7f03000e;
        public static final int c0_tankace=0x7f03000f;
        public static final int cloud=0x7f030010;
        public static final int collide=0x7f030011;
        public static final int engine=0x7f030012;
        public static final int engine2=0x7f030013;
        public static final int fade=0x7f030014;
        public static final int help=0x7f030015;
        public static final int helptv=0x7f030016;
        public static final int hit=0x7f030017;
        public static final int map=0x7f030018;
        public static final int miss=0x7f030019;
        public static final int music2=0x7f03001a;
        public static final int music3=0x7f03001b;
        public static final int newslose=0x7f03001c;
        public static final int newswin=0x7f03001d;
        public static final int sher_trk=0x7f03001e;
        public static final int sherman2=0x7f03001f;
        public static final int shermanm=0x7f030020;
        public static final int shoot=0x7f030021;
        public static final int shoot50=0x7f030022;
        public static final int sky=0x7f030023;
        public static final int stinger=0x7f030024;
        public static final int stinger5=0x7f030025;
        public static final int t34=0x7f030026;
        public static final int t34_trk=0x7f030027;
        public static final int t34m=0x7f030028;
        public static final int tiger=0x7f030029;
        public static final int tigerm=0x7f03002a;
        public static final int title=0x7f03002b;
        public static final int truck=0x7f03002c;
        public static final int truckm=0x7f03002d;
        public static final int turret2=0x7f03002e;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
