package pro.obmetix.app;

import android.os.Bundle;

import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.views.ObmeTixImage;

/**
 * Shows one picture (an attachment's link) over the whole screen.
 */
public class FullImagePreviewActivity extends AbstractActivity {

	public static final String PARAM_IMAGE_LINK = "imageLink";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image);
		ObmeTixImage image = (ObmeTixImage) findViewById(R.id.obmeTixImage1);
		image.setImageLink(getIntent().getStringExtra(PARAM_IMAGE_LINK), true);
	}
}
