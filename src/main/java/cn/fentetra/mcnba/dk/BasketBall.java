package cn.fentetra.mcnba.dk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// The game's activity; its screen belongs to the game's native engine, which is not here.
public class BasketBall extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, NotifactionService.class));
	}
}
