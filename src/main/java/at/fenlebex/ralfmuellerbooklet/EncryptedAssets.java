package at.fenlebex.ralfmuellerbooklet;

import com.galmerel.lib.io.AssetLoader;

import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the data files of the assets folder. They are stored as they are, so the stream is handed
 * on unchanged.
 */
public class EncryptedAssets {

	public static class EncryptedSource {

		private final InputStream stream;

		EncryptedSource(InputStream stream) {
			this.stream = stream;
		}

		public InputSource getSource() {
			return new InputSource(stream);
		}

		public void close() throws IOException {
			stream.close();
		}
	}

	public static EncryptedSource openEncryptedStream(String name) {
		return new EncryptedSource(AssetLoader.openAsset(name));
	}
}
