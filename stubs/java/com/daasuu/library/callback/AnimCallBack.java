// Stand-in for FPSAnimator's AnimCallBack: told when a moving object hits the bottom.
package com.daasuu.library.callback;

public interface AnimCallBack {
    void call();
}
