package com.quarotro.i2d2;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int clear=0x7f070000;
    }
    public static final class drawable {
        public static final int i2d2=0x7f020000;
        public static final int i2d2beam1=0x7f020001;
        public static final int i2d2beam2=0x7f020002;
        public static final int i2d2beamred=0x7f020003;
        public static final int i2loading=0x7f020004;
        public static final int icon=0x7f020005;
    }
    public static final class id {
        public static final int Button01=0x7f090000;
        public static final int ImageView00=0x7f090001;
        public static final int ImageView01=0x7f090002;
        public static final int email=0x7f090003;
        public static final int quit=0x7f090004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int mymenu=0x7f080000;
    }
    public static final class raw {
        public static final int bit1=0x7f040000;
        public static final int bit10=0x7f040001;
        public static final int bit11=0x7f040002;
        public static final int bit12=0x7f040003;
        public static final int bit13=0x7f040004;
        public static final int bit14=0x7f040005;
        public static final int bit15=0x7f040006;
        public static final int bit16=0x7f040007;
        public static final int bit17=0x7f040008;
        public static final int bit18=0x7f040009;
        public static final int bit19=0x7f04000a;
        public static final int bit2=0x7f04000b;
        public static final int bit20=0x7f04000c;
        public static final int bit3=0x7f04000d;
        public static final int bit4=0x7f04000e;
        public static final int bit6=0x7f04000f;
        public static final int bit7=0x7f040010;
        public static final int bit8=0x7f040011;
        public static final int bit9=0x7f040012;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class style {
        public static final int Theme=0x7f060000;
        public static final int Theme_i2d2=0x7f060001;
    }
}
