package net.ralrivel.alioth.module.live.v2;

/**
 * 直播间（老师）：与学生端显示同样的直播间信息和离开按钮
 */
public class LiveV2TeaActivity extends LiveV2StuActivity {
}
