package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the server's binary IData coder. Its binary form is its own: Java serialization of
 * the record. Decoding anything else throws.
 */
public class IDataBinCoder {

	public void encode(OutputStream out, IData data) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(data);
		objects.flush();
	}

	public IData decode(InputStream in) throws IOException, ClassNotFoundException {
		return (IData) new ObjectInputStream(in).readObject();
	}
}
