// スタブ: appcompat-v7 の ActionBarActivity の代わり。届くレジストリに appcompat-v7 がないため、
// support-v4 の FragmentActivity をそのまま継ぐだけで、アクションバーは作り直していない。
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No getSupportActionBar, unlike appcompat.
 */
public class ActionBarActivity extends FragmentActivity {
}
