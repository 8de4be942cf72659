package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Cocos2d-x engine's activity: a plain Activity whose content is an empty game
 * view. The engine itself (its GL view and renderer) is not part of this project.
 */
public class Cocos2dxActivity extends Activity {

    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.rgb(0x30, 0x30, 0x40));
        mFrameLayout.addView(gameView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }
}
