/*
 * Writes one text line, the given location followed by a newline and encoded as UTF-8, to the
 * shared BluetoothDemo.mBluetoothSocket.
 */
package com.jalvevan.poisharing.official;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SendSocketService {
    public static void sendMessage(String location) {
        if (BluetoothDemo.mBluetoothSocket != null) {
            // A missing socket or null or empty text sends nothing; a write failure is only
            // printed.
            if (!TextUtils.isEmpty(location)) {
                String msg = location + "\n";
                try {
                    OutputStream os = BluetoothDemo.mBluetoothSocket.getOutputStream();
                    os.write(msg.getBytes("utf-8"));
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
