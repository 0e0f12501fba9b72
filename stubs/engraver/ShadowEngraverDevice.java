/*
 * Part of the engraver's stand-in: a Robolectric shadow of BluetoothDevice (registered in
 * robolectric.properties) that puts the EngraverMachine of the test at the other end of each
 * RFCOMM socket the app opens.
 */
package engraver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowEngraverDevice extends ShadowBluetoothDevice {
	/** The machine that is switched on for this test, if any. */
	public static EngraverMachine machine;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		if (machine != null) {
			machine.connect(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
		}
		return socket;
	}
}
