/*
 * Stand-in for the maker's 3D engine bridge (it.mivador.android.sam.NativeInterface), which no
 * registry serves. Only the members the app calls: NativeObject, the base of the app's native
 * interfaces, and AndroidSceneView, the engine's scene handle. There is no renderer behind it.
 */
package it.mivador.android.sam;

public class NativeInterface {

	/**
	 * Base of the app's native interfaces: the subclass's native _new allocates the controller
	 * state on the native side, and its handle is kept in _ptr.
	 */
	public static abstract class NativeObject {

		protected long _ptr;

		protected NativeObject() {
			_ptr = _new(this);
		}

		protected abstract long _new(NativeObject cb);

		protected abstract void _delete(long ptr);

		public long getNativePtr() {
			return _ptr;
		}
	}

	/**
	 * The engine's handle of a scene view. Without a renderer it is only a number that tells the
	 * scene views apart.
	 */
	public static class AndroidSceneView {

		private static long _next_ptr = 1;

		private final long _ptr;

		AndroidSceneView() {
			synchronized (AndroidSceneView.class) {
				_ptr = _next_ptr++;
			}
		}

		public long getNativePtr() {
			return _ptr;
		}
	}
}
