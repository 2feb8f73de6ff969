package cn.alralio.screenrecord;

public final class R {
    private R(){}
}
