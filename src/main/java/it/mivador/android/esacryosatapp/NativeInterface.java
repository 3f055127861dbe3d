package it.mivador.android.esacryosatapp;

import java.lang.ref.WeakReference;

/**
 * Holds no state of its own. Each nested class is tied to one activity type and pairs public Java
 * methods with native methods. The native methods are static, except _new, _delete and the
 * instance methods that forward to the activity.
 */
public class NativeInterface {

	/**
	 * This class is the C++ -> Java call interface.
	 * It is used by the .so libs.
	 */
	public static class AndroidTrackingInterface extends it.mivador.android.sam.NativeInterface.NativeObject {
		
		/**
		 * Package-private, so only classes in this package can create one. The activity is held
		 * through a WeakReference so that this object does not keep it reachable.
		 */
		AndroidTrackingInterface(TrackingActivity activity) {
			_activity = new WeakReference<TrackingActivity>(activity);
		}
		
		public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
		{
			// scene must not be null, or getNativePtr throws. Only its native handle crosses over,
			// paired with this object's own handle.
			long scene_native_ptr = scene.getNativePtr();
			// The static natives receive no instance, so every wrapper passes _ptr explicitly as
			// the first argument.
			_setSceneView(_ptr, scene_native_ptr);
		}
		/**
		 * _new and _delete are instance natives, unlike the rest. _new receives a NativeObject and
		 * returns a long.
		 */
		protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject cb);
		protected native void _delete(long ptr) ;
		/**
		 * Called once from the static initializer below, when the class is initialized and before
		 * any constructor runs.
		 */
		private static native void _classLoaded() ;
	    static { _classLoaded(); }
	    /**
	     * Assigned only in the constructor.
	     */
	    private WeakReference<TrackingActivity> _activity;
	    
	    /**
	     * Sets the new current scene controller.
	     * @param scene_controller_name (String) the new scene controller
	     */
	    public void setCurrentSceneController(String scene_controller_name)
	    {
	    	_setCurrentSceneController(_ptr, scene_controller_name);
	    }
	    
	    /**
	     * Initialize the tracking scene controller.
	     * @param sat_name            (String)  satellite name
	     * @param tle_line_1          (String)  first line of TLE
	     * @param tle_line_2          (String)  second line of TLE
	     * @param celest_track        (boolean) if true, the satellite is made celestTrack.
	     * @param local_latitude      (double)  observer latitude (degrees)
	     * @param local_longitude     (double)  observer longitude (degrees)
	     */
	    public void initTrackingSceneController(String sat_name, String tle_line_1, String tle_line_2,
	    										boolean celest_track,
	    										double local_latitude,
	    										double local_longitude)
	    {
	    	// The TLE lines, the flag and the coordinates are forwarded unchanged. The documented
	    	// unit for latitude and longitude is degrees, and no range check happens here.
	    	_initTrackingSceneController(_ptr, sat_name, tle_line_1, tle_line_2, celest_track,
	    		    			         local_latitude, local_longitude);
	    }
	    
	    /**
	     * Sets the simulation start time.
	     * @param year    (int)  year
	     * @param month   (int)  month
	     * @param day     (int)  day
	     * @param hour    (int)  hour
	     * @param minute  (int)  minute
	     * @param second  (int)  second
	     */
	    public void setTrackingSceneControllerStartSimulationTime(int year, int month, int day, int hour, int minute, int second)
	    {
	    	// All six fields are forwarded as given, with no range check or normalization here.
	    	// For example, month 13 or second 60 reaches the native side unchanged.
	    	_setTrackingSceneControllerStartSimulationTime(_ptr, year, month, day, hour, minute, second);
	    }
	    
	    /**
	     * Sets the next station as active.
	     */
	    public void setTrackingSceneControllerNextStationActive()
	    {
	    	// Moves the active station on the native side; the Java side tracks no station index.
	    	_setTrackingSceneControllerNextStationActive(_ptr);
	    }
	    
	    /**
	     * Sets the previous station as active.
	     */
	    public void setTrackingSceneControllerPreviousStationActive()
	    {
	    	_setTrackingSceneControllerPreviousStationActive(_ptr);
	    }
	    
	    /**
	     * Returns the current navigation center Id in the tracking scene.
	     * @return (int) current navigation center Id
	     */
	    public int getTrackingSceneControllerNavigationCenterId()
	    {
	    	// The returned id refers to the same center that
	    	// setTrackingSceneControllerNavigationCenter sets by name and id.
	    	return _getTrackingSceneControllerNavigationCenterId(_ptr);
	    }
	    
	    /**
	     * Sets the navigation center in the tracking scene.
	     * @param object_name  name of object to set as current center
	     * @param object_id    ID of object to set as current center
	     */
	    public void setTrackingSceneControllerNavigationCenter(String object_name,
	    		                                               int object_id)
	    {
	    	// Both the name and the id are forwarded. Nothing here checks that they denote the
	    	// same object.
	    	_setTrackingSceneControllerNavigationCenter(_ptr, object_name, object_id);
	    }
	    
	    /**
	     * Returns the number of stations.
	     * @return (long) the number of stations
	     */
	    public long getTrackingSceneControllerNumberOfStations()
	    {
	    	// The count is a long, matching the long index of
	    	// getTrackingSceneControllerStationName. Valid indices presumably run from 0 up to
	    	// count minus one, but no bound is checked here.
	    	return _getTrackingSceneControllerNumberOfStations(_ptr);
	    }
	    
	    /**
	     * Returns the station name.
	     * @param index (long) index of station
	     * @return (String) the station name
	     */
	    public String getTrackingSceneControllerStationName(long index)
	    {
	    	// index is passed as given, with no bound check against
	    	// getTrackingSceneControllerNumberOfStations.
	    	return _getTrackingSceneControllerStationName(_ptr, index);
	    }

	    /**
	     * Sets the current masks visibility from a satellite or a station.
	     * @param from_satellite true if satellite, false if station.
	     */
	    public void setTrackingSceneControllerMaskVisibilityFrom(boolean from_satellite)
	    {
	    	// true selects masks from the satellite and false from the station. The getter below
	    	// uses the same meaning.
	    	_setTrackingSceneControllerMaskVisibilityFrom(_ptr, from_satellite);
	    }
	    
	    /**
	     * Gets the current mask visibility state.
	     * @return (boolean) true from satellite and false from station.
	     */
	    public boolean getTrackingSceneControllerMaskVisibilityFrom()
	    {
	    	// The value is read from the native side each call; nothing is cached in Java.
	    	return _getTrackingSceneControllerMaskVisibilityFrom(_ptr);
	    }
		
		public void updateViewTrackingLabels(String target_name,
											 double latitude,
											 double longitude,
											 double azimuth,
											 double elevation)
		{
			// get() returns null once the activity has been collected, so native code must only
			// call this while the activity is alive. No thread switch happens here; the activity
			// method runs on whatever thread calls this.
			_activity.get().updateViewTrackingLabels(target_name,
					                                 latitude,
					                                 longitude,
					                                 azimuth,
					                                 elevation);
		}
		
		public void updateVisibilityTrackingLabels(double aos_time,
												   double los_time,
												   int    duration_min,
												   int    duration_sec)
		{
			// Same rule as updateViewTrackingLabels: the activity must still be alive, and the
			// activity method runs on the calling thread.
			_activity.get().updateVisibilityTrackingLabels(aos_time,
														   los_time,
														   duration_min,
														   duration_sec);
		}
		 
	    /**
	     * Initialize the tracking visibility scene controller.
	     * @param sat_name            (String)  satellite name
	     * @param tle_line_1          (String)  first line of TLE
	     * @param tle_line_2          (String)  second line of TLE
	     * @param celest_track        (boolean) if true, the satellite is made celestTrack.
	     * @param local_latitude      (double)  observer latitude (degrees)
	     * @param local_longitude     (double)  observer longitude (degrees)
	     */
	    public void initTrackingVisibilitySceneController(String sat_name, String tle_line_1, String tle_line_2,
	    												  boolean celest_track,
	    												  double local_latitude,
	    												  double local_longitude)
	    {
	    	// Same argument order as initTrackingSceneController, but it calls a separate native
	    	// method for the visibility scene controller.
	    	_initTrackingVisibilitySceneController(_ptr, sat_name, tle_line_1, tle_line_2, celest_track,
			    			                       local_latitude, local_longitude);
	    }
	    
	    /**
	     * Sets the next visibility pass as active.
	     */
	    public void setTrackingVisibilitySceneControllerNextVisibilityPass()
	    {
	    	// Stepping through passes happens on the native side; no pass index is kept in Java.
	    	_setTrackingVisibilitySceneControllerNextVisibilityPass(_ptr);
	    }
	    
	    /**
	     * Sets the previous visibility pass as active.
	     */
	    public void setTrackingVisibilitySceneControllerPreviousVisibilityPass()
	    {
	    	_setTrackingVisibilitySceneControllerPreviousVisibilityPass(_ptr);
	    }
	    
	    /**
	     * Sets the current visibility from target name
	     * @param target_name (String) the name of the target to set.
	     */
	    public void setTrackingVisibilitySceneControllerVisibilityFromTarget(String target_name)
	    {
	    	// Selects by name. setTrackingVisibilitySceneControllerVisibilityFromId selects by id.
	    	_setTrackingVisibilitySceneControllerVisibilityFromTarget(_ptr, target_name);
	    }
	    
	    /**
	     * Returns the current visibility from Id.
	     * @return (int) visibility ID.
	     */
	    public int getTrackingVisibilitySceneControllerVisibilityFromId()
	    {
	    	return _getTrackingVisibilitySceneControllerVisibilityFromId(_ptr);
	    }
	    
	    /**
	     * Sets the current visibility from target Id
	     * @param target_id (int) the ID of the target
	     */
	    public void setTrackingVisibilitySceneControllerVisibilityFromId(int target_id)
	    {
	    	// Pairs with getTrackingVisibilitySceneControllerVisibilityFromId above.
	    	// setTrackingVisibilitySceneControllerVisibilityFrom calls a different native method
	    	// with the same argument.
	    	_setTrackingVisibilitySceneControllerVisibilityFromId(_ptr, target_id);
	    }
	    
	    /**
	     * Sets the current visibility from target Id
	     * @param target_id (int) the ID of the target
	     */
	    public void setTrackingVisibilitySceneControllerVisibilityFrom(int target_id)
	    {
	    	// Not the same as setTrackingVisibilitySceneControllerVisibilityFromId, although both
	    	// take a target id and carry the same doc text. Each calls its own native method, so
	    	// swapping one for the other changes which native entry point runs.
	    	_setTrackingVisibilitySceneControllerVisibilityFrom(_ptr, target_id);
	    }
	    
	    /**
	     * Returns the number of the targets.
	     * @return (long) the number of the targets
	     */
	    public long getTrackingVisibilitySceneControllerNumberOfTargets()
	    {
	    	// Returns a long, matching the long index of
	    	// getTrackingVisibilitySceneControllerTargetName.
	    	return _getTrackingVisibilitySceneControllerNumberOfTargets(_ptr);
	    }
	    
	    /**
	     * Returns the target name with the index specified.
	     * @param index (long) index of target
	     * @return (String) the target name
	     */
	    public String getTrackingVisibilitySceneControllerTargetName(long index)
	    {
	    	// index is forwarded without a bound check against the target count.
	    	return _getTrackingVisibilitySceneControllerTargetName(_ptr, index);
	    }
	    
	    /**
	     * Set UTC mode in visibility list
	     * @param mode (boolean) true for UTC and false for Local
	     */
	    public void setTrackingVisibilitySceneControllerUTCMode(boolean mode)
	    {
	    	// true selects UTC and false selects local time. The getter returns the same encoding.
	    	_setTrackingVisibilitySceneControllerUTCMode(_ptr, mode);
	    }
	    
	    /**
	     * check if the visibility list is in UTC mode
	     * @return (boolean) true if in UTC mode, false otherwise 
	     */
	    public boolean getTrackingVisibilitySceneControllerUTCMode()
	    {
	    	return _getTrackingVisibilitySceneControllerUTCMode(_ptr);
	    }
	    
		/**
		 * The declarations below are static and take the handle as their first argument. Their
		 * parameter lists must match the wrappers above argument for argument.
		 */
		private static native void _setSceneView(long ptr, long scene_native_ptr);
		private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
		private static native void _initTrackingSceneController(long ptr, String sat_name, String tle_line_1, String tle_line_2,
																													boolean celest_track,
																													double local_latitude,
																													double local_longitude);
		private static native void _setTrackingSceneControllerStartSimulationTime(long ptr, int year, int month, int day, int hour, int minute, int second);
		private static native void _setTrackingSceneControllerNextStationActive(long ptr);
		private static native void _setTrackingSceneControllerPreviousStationActive(long ptr);
		private static native int  _getTrackingSceneControllerNavigationCenterId(long ptr);
		private static native void _setTrackingSceneControllerNavigationCenter(long ptr, String object_name, int object_id);
		private static native long _getTrackingSceneControllerNumberOfStations(long ptr);
		private static native String _getTrackingSceneControllerStationName(long ptr, long index);
		private static native void _setTrackingSceneControllerMaskVisibilityFrom(long ptr, boolean from_satellite);
		private static native boolean _getTrackingSceneControllerMaskVisibilityFrom(long ptr);
		
		private static native void _initTrackingVisibilitySceneController(long ptr, String sat_name, String tle_line_1, String tle_line_2,
				                                                  boolean celest_track,
				                                                  double local_latitude,
				                                                  double local_longitude);
		private static native void _setTrackingVisibilitySceneControllerNextVisibilityPass(long ptr);
		private static native void _setTrackingVisibilitySceneControllerPreviousVisibilityPass(long ptr);
		private static native void _setTrackingVisibilitySceneControllerVisibilityFrom(long ptr, int target_id);
		private static native void _setTrackingVisibilitySceneControllerVisibilityFromTarget(long ptr, String target_name);
		private static native int _getTrackingVisibilitySceneControllerVisibilityFromId(long ptr);
		private static native void _setTrackingVisibilitySceneControllerVisibilityFromId(long ptr, int target_id);
		private static native long _getTrackingVisibilitySceneControllerNumberOfTargets(long ptr);
		private static native String _getTrackingVisibilitySceneControllerTargetName(long ptr, long index);
		
		private static native void _setTrackingVisibilitySceneControllerUTCMode(long ptr, boolean mode);
		private static native boolean _getTrackingVisibilitySceneControllerUTCMode(long ptr);
	}
	
	/**
	 * This class is the C++ -> Java call interface.
	 * It is used by the .so libs.
	 */
	public static class AndroidModel3DInterface extends it.mivador.android.sam.NativeInterface.NativeObject {
			
		/**
		 * Package-private, with the activity held weakly so this object does not keep it
		 * reachable.
		 */
		AndroidModel3DInterface(Model3DActivity activity) {
			_activity = new WeakReference<Model3DActivity>(activity);
		}
		
		public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
		{
			// scene must not be null; only its native handle is passed on, together with _ptr.
			long scene_native_ptr = scene.getNativePtr();
			_setSceneView(_ptr, scene_native_ptr);
		}
		protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject cb);
		protected native void _delete(long ptr) ;
		/**
		 * Called once from the static initializer below, before any instance of this class exists.
		 */
		private static native void _classLoaded() ;
	    static { _classLoaded(); }
	    private WeakReference<Model3DActivity> _activity;
	    
	    /**
	     * Sets the new current scene controller.
	     * @param scene_controller_name (String) the new scene controller
	     */
	    public void setCurrentSceneController(String scene_controller_name)
	    {
	    	_setCurrentSceneController(_ptr, scene_controller_name);
	    }
	    
	    /**
	     * Sets the configuration for this scene controller.
	     * @param configuration_name (String) the name of the configuration
	     * @param enable             (boolean) true to enable the configuration
	     */
	    public void setModel3DSceneControllerConfiguration(String configuration_name, boolean enable)
	    {
	    	// The configuration name and the enable flag are forwarded unchanged.
	    	_setModel3DSceneControllerConfiguration(_ptr, configuration_name, enable);
	    }
	    
	    /**
		 * Saves the satellite model 3D current configuration.
		 * @param configuration_name (String) - the name of the configuration
		 * @param picked_node (String) - the picked node
		 */
	    public void saveModel3DSceneControllerSatelliteConfiguration(String configuration_name,
	    		                                                     String picked_node)
	    {
	    	// Both strings are forwarded unchanged; the picked node name is supplied by the
	    	// caller, not read here.
	    	_saveModel3DSceneControllerSatelliteConfiguration(_ptr, configuration_name, picked_node);
	    }
	    
	    /**
		 * Returns the name of the picked node in the satellite model 3D.
		 * @return picked node name (String)
		 */
	    public String getModel3DSceneControllerPickedNode()
	    {
	    	// Read from the native side each call.
	    	return _getModel3DSceneControllerPickedNode(_ptr);
	    }
	    
	    public void showModel3DInfoButton(boolean on, boolean enable)
	    {
	        // The activity is reached through the WeakReference, so it must still be alive when
	        // this is called. The activity method runs on the calling thread.
	        _activity.get().showModel3DInfoButton(on, enable);
	    }

		/**
		 * These static natives take the handle explicitly and mirror the wrappers above.
		 */
		private static native void _setSceneView(long ptr, long scene_native_ptr);
		private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
		private static native void _setModel3DSceneControllerConfiguration(long ptr, String configuration_name, boolean enable);
		private static native void _saveModel3DSceneControllerSatelliteConfiguration(long ptr, String configuration_name, String picked_node);
		private static native String _getModel3DSceneControllerPickedNode(long ptr);
	}

	/**
	 * This class is the C++ -> Java call interface.
	 * It is used by the .so libs.
	 */
	public static class AndroidDataProductsInterface extends it.mivador.android.sam.NativeInterface.NativeObject {
			
		/**
		 * Package-private, with the activity held weakly.
		 */
		AndroidDataProductsInterface(DataProductsActivity activity) {
			_activity = new WeakReference<DataProductsActivity>(activity);
		}
		
		public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
		{
			// scene must not be null; only its native handle crosses over.
			long scene_native_ptr = scene.getNativePtr();
			_setSceneView(_ptr, scene_native_ptr);
		}
		protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject cb);
		protected native void _delete(long ptr) ;
		/**
		 * Runs once through the static initializer below, before any instance exists.
		 */
		private static native void _classLoaded() ;
	    static { _classLoaded(); }
	    private WeakReference<DataProductsActivity> _activity;
	    
	    /**
	     * Sets the new current scene controller.
	     * @param scene_controller_name (String) the new scene controller
	     */
	    public void setCurrentSceneController(String scene_controller_name)
	    {
	    	_setCurrentSceneController(_ptr, scene_controller_name);
	    }
	    
	    /**
	     * Initialize the data products scene controller.
	     * @param sat_name            (String)  satellite name
	     * @param tle_line_1          (String)  first line of TLE
	     * @param tle_line_2          (String)  second line of TLE
	     * @param celest_track        (boolean) if true, the satellite is made celestTrack.
	     */
	    public void initDataProductsSceneController(String sat_name, String tle_line_1, String tle_line_2,
	    											boolean celest_track)
	    {
	    	// Unlike the tracking initializers, this one takes no observer latitude or longitude.
	    	_initDataProductsSceneController(_ptr, sat_name, tle_line_1, tle_line_2, celest_track);
	    }
	    
	    /**
	     * Sets the data products orbits TLE history to draw.
	     * @param tle_history (String) the TLE history to set
	     */
	    public void setDataProductsSceneControllerTLEHistory(String tle_history)
	    {
	    	// The whole TLE history goes over as a single String.
	    	_setDataProductsSceneControllerTLEHistory(_ptr, tle_history);
	    }
	    
	    /**
	     * Adds an orbit to be drawn into the data products orbits.
	     * @param product_name      (String)
	     * @param from_year         (int)
	     * @param from_month        (int)
	     * @param from_day          (int)
	     * @param from_hour         (int)
	     * @param from_minute       (int)
	     * @param from_second       (int)
	     * @param to_year           (int)
	     * @param to_month          (int)
	     * @param to_day            (int)
	     * @param to_hour           (int)
	     * @param to_minute         (int)
	     * @param to_second         (int)
	     */
	    public void addDataProductsSceneControllerOrbit(String product_name,
	    												int from_year, int from_month, int from_day,
	    												int from_hour, int from_minute, int from_second,
	    												int to_year, int to_month, int to_day,
	    												int to_hour, int to_minute, int to_second)
	    {
	    	// The from and to times are split into six ints each and forwarded in that order.
	    	// Nothing here checks that from precedes to or that any field is in range.
	    	_addDataProductsSceneControllerOrbit(_ptr, product_name, from_year, from_month, from_day,
	    			                             from_hour, from_minute, from_second,
	    			                             to_year, to_month, to_day, to_hour,
	    			                             to_minute, to_second);
	    }
	    
	    /**
	     * Executes the data products scene controller event
	     * to select next data product.
	     */
	    public void selectDataProductsSceneControllerNextDataProducts()
	    {
	    	// Moves the selection on the native side; the Java side keeps no current product.
	    	_selectDataProductsSceneControllerNextDataProducts(_ptr);
	    }
	    
	    /**
	     * Executes the data products scene controller event
	     * to select previous data product.
	     */
	    public void selectDataProductsSceneControllerPreviousDataProducts()
	    {
	    	_selectDataProductsSceneControllerPreviousDataProducts(_ptr);
	    }
	    
	    public void selectedDataProductChanged(String product_name,
	    		                               int start_year, int start_month, int start_day,
	                                           int start_hour, int start_minute, int start_second,
	                                           int finish_year, int finish_month, int finish_day,
	                                           int finish_hour, int finish_minute, int finish_second)
	    {
	        // The activity must still be alive, since get() returns null once it has been
	        // collected. All thirteen values go to the activity unchanged and on the calling
	        // thread.
	        _activity.get().selectedDataProductChanged(product_name,
	        		                                   start_year, start_month, start_day,
	                                                   start_hour, start_minute, start_second,
	                                                   finish_year, finish_month, finish_day,
	                                                   finish_hour, finish_minute, finish_second);    	    
	    }

		/**
		 * These static natives take the handle explicitly and mirror the wrappers above.
		 */
		private static native void _setSceneView(long ptr, long scene_native_ptr);
		private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
		private static native void _initDataProductsSceneController(long ptr, String sat_name, String tle_line_1,
																	String tle_line_2, boolean celest_track);
		private static native void _setDataProductsSceneControllerTLEHistory(long ptr, String tle_history);
		private static native void _addDataProductsSceneControllerOrbit(long ptr, String product_name, int from_year,
																		int from_month, int from_day, int from_hour,
																		int from_minute, int from_second,
																		int to_year, int to_month, int to_day,
																		int to_hour, int to_minute, int to_second);
		private static native void _selectDataProductsSceneControllerNextDataProducts(long ptr);
		private static native void _selectDataProductsSceneControllerPreviousDataProducts(long ptr);
	}
	
	/**
	 * This class is the C++ -> Java call interface.
	 * It is used by the .so libs.
	 */
	public static class AndroidCloudAreaSelectionInterface extends it.mivador.android.sam.NativeInterface.NativeObject {
			
		/**
		 * Package-private, with the activity held weakly.
		 */
		AndroidCloudAreaSelectionInterface(CloudMultiAreaSelectionActivity activity) {
			_activity = new WeakReference<CloudMultiAreaSelectionActivity>(activity);
		}
		
		public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
		{
			// scene must not be null; only its native handle is passed.
			long scene_native_ptr = scene.getNativePtr();
			_setSceneView(_ptr, scene_native_ptr);
		}
		protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject cb);
		protected native void _delete(long ptr) ;
		/**
		 * Called once from the static initializer below, before any instance exists.
		 */
		private static native void _classLoaded() ;
	    static { _classLoaded(); }
	    private WeakReference<CloudMultiAreaSelectionActivity> _activity;
	    
	    /**
	     * Sets the new current scene controller.
	     * @param scene_controller_name (String) the new scene controller
	     */
	    public void setCurrentSceneController(String scene_controller_name)
	    {
	    	_setCurrentSceneController(_ptr, scene_controller_name);
	    }
	    
	    /**
	     * Sets the cloud area selection scene controller TLE history.
	     * @param tle_history (String) the TLE history to set
	     */
	    public void setCloudAreaSelectionSceneControllerTLEHistory(String tle_history)
	    {
	    	// The TLE history goes over as one String, as in AndroidDataProductsInterface.
	    	_setCloudAreaSelectionSceneControllerTLEHistory(_ptr, tle_history);
	    }
	    
	    /**
	     * Sets the area selection radius in percentage.
	     * @param percentage (float) new percentage value
	     */
	    public void setCloudAreaSelectionAreaRadiusInPercentage(float percentage)
	    {
	    	// The percentage is forwarded as a float without clamping here.
	    	_setCloudAreaSelectionAreaRadiusInPercentage(_ptr, percentage);
	    }
	    
	    /**
	     * Returns the selected geo area latitude position.
	     * @return selected geo area latitude position (float).
	     */
	    public float getCloudAreaSelectionGeoAreaLatitude()
	    {
	    	// Read from the native side each call. Latitude and longitude come from separate
	    	// calls.
	    	return _getCloudAreaSelectionGeoAreaLatitude(_ptr);
	    }
	    
	    /**
	     * Returns the selected geo area longitude position.
	     * @return selected geo area longitude position (float).
	     */
	    public float getCloudAreaSelectionGeoAreaLongitude()
	    {
	    	return _getCloudAreaSelectionGeoAreaLongitude(_ptr);
	    }
	    
	    /**
	     * Updates the cloud area selection geo area latitude/longitude labels.
	     * @param latitude  (float) latitude
	     * @param longitude (float) longitude
	     */
	    public void updateGeoAreaLatLonLabels(float latitude, float longitude)
	    {
	    	// The activity must still be alive when this is called. The values go on unchanged and
	    	// on the calling thread.
	    	_activity.get().updateGeoAreaLatLonLabels(latitude, longitude);
	    }
	    
	    /**
	     * Shows the cloud area selection geo area 3D model.
	     * @param show (boolean) true to show the geo area model, false to hide it.
	     */
	    public void showCloudAreaSelectionGeoAreaModel(boolean show)
	    {
	    	// true shows the geo area model and false hides it.
	    	_showCloudAreaSelectionGeoAreaModel(_ptr, show);
	    }
	    
	    /**
	     * Clears the orbits 3D models added to the scene.
	     */
	    public void clearCloudAreaSelectionOrbitsModel()
	    {
	    	// Clears the orbit models on the native side, before products are added again with
	    	// addCloudAreaSelectionProduct.
	    	_clearCloudAreaSelectionOrbitsModel(_ptr);
	    }
	    
	    /**
	     * Adds a product model to the scene.
	     * @param product_name        (String) the product name
	     * @param start_time_in_sec   (double) the product start time in seconds
	     * @param end_time_in_sec     (double) the product end time in seconds
	     * @return true if product is added, false otherwise
	     */
	    public boolean addCloudAreaSelectionProduct(String product_name,
	    										    double start_time_in_sec,
	    										    double end_time_in_sec)
	    {
	    	// The returned flag comes straight from the native side. Start and end are in seconds
	    	// as doubles, and no ordering check is made here.
	    	return _addCloudAreaSelectionProduct(_ptr, product_name, start_time_in_sec, end_time_in_sec);
	    }
	    
	    /**
	     * Returns the cloud area selection selected product names count.
	     * @return product names count (int)
	     */
	    public int getcloudAreaSelectionSelectedProductNamesCount()
	    {
	    	// The name starts with a lowercase c and must stay that way, since callers and the
	    	// native declaration use it as written. The count is an int, matching the int index of
	    	// getCloudAreaSelectionSelectedProductName.
	    	return _getcloudAreaSelectionSelectedProductNamesCount(_ptr);
	    }
	    
	    /**
	     * Returns the selected product name at the given index.
	     * @param product_name_index (int) index of the selected product name
	     * @return the selected product name (String)
	     */
	    public String getCloudAreaSelectionSelectedProductName(int product_name_index)
	    {
	    	// The index is forwarded without a bound check against the count.
	    	return _getCloudAreaSelectionSelectedProductName(_ptr, product_name_index);
	    }

		/**
		 * These static natives take the handle explicitly and mirror the wrappers above.
		 */
		private static native void _setSceneView(long ptr, long scene_native_ptr);
		private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
		private static native void _setCloudAreaSelectionSceneControllerTLEHistory(long ptr, String tle_history);
		private static native void _setCloudAreaSelectionAreaRadiusInPercentage(long ptr, float percentage);
		private static native float _getCloudAreaSelectionGeoAreaLatitude(long ptr);
		private static native float _getCloudAreaSelectionGeoAreaLongitude(long ptr);
		private static native void _showCloudAreaSelectionGeoAreaModel(long ptr, boolean show);
		private static native void _clearCloudAreaSelectionOrbitsModel(long ptr);
		private static native boolean _addCloudAreaSelectionProduct(long ptr, String product_name,
				                                                   double start_time_in_sec, double end_time_in_sec);
		private static native int _getcloudAreaSelectionSelectedProductNamesCount(long ptr);
		private static native String _getCloudAreaSelectionSelectedProductName(long ptr, int product_name_index);
	}
	
	/**
	 * This class is the C++ -> Java call interface.
	 * It is used by the .so libs.
	 */
	public static class AndroidDataVisualizationInterface extends it.mivador.android.sam.NativeInterface.NativeObject {
			
		/**
		 * Package-private, with the activity held weakly.
		 */
		AndroidDataVisualizationInterface(DataVisualizationActivity activity) {
			_activity = new WeakReference<DataVisualizationActivity>(activity);
		}
		
		public void setSceneView(it.mivador.android.sam.NativeInterface.AndroidSceneView scene)
		{
			// scene must not be null; only its native handle is passed.
			long scene_native_ptr = scene.getNativePtr();
			_setSceneView(_ptr, scene_native_ptr);
		}
		protected native long _new(it.mivador.android.sam.NativeInterface.NativeObject cb);
		protected native void _delete(long ptr) ;
		/**
		 * Called once from the static initializer below, before any instance exists.
		 */
		private static native void _classLoaded() ;
	    static { _classLoaded(); }
	    private WeakReference<DataVisualizationActivity> _activity;
	    
	    /**
	     * Sets the new current scene controller.
	     * @param scene_controller_name (String) the new scene controller
	     */
	    public void setCurrentSceneController(String scene_controller_name)
	    {
	    	_setCurrentSceneController(_ptr, scene_controller_name);
	    }
	    
	    /**
	     * Parses the product data and saves it to process.
	     * @param product_data         (byte[])  the product data
	     * @param product_data_length  (int)     the product data length
	     * @param has_user_data        (boolean) true if the product data has user data
	     */
	    public void parseDataVisualizationProductData(byte[] product_data, int product_data_length, boolean has_user_data)
	    {
	    	// The length is passed separately from the array and forwarded exactly as given.
	    	// has_user_data is passed here and again to
	    	// makeDataVisualization3dProductVariableModel.
	    	_parseDataVisualizationProductData(_ptr, product_data, product_data_length, has_user_data);
	    }
	    
	    /**
	     * Returns the product data value count.
	     * @return product value count (int)
	     */
	    public int getDataVisualizationProductValueCount()
	    {
	    	// Value count of the parsed product; the index_value arguments of the getters below
	    	// refer to these values.
	    	return _getDataVisualizationProductValueCount(_ptr);
	    }
	    
	    /**
	     * Returns the variable type value stored in the requested position of the current product.
	     * @param index_type (int) - the variable type index
	     * @param index_value (int) - the requested position
	     */
	    public long getDataVisualizationProductVariableValue(int index_type, int index_value)
	    {
	    	// Returns the raw value as a long. The typed getters that follow take the same
	    	// (index_type, index_value) pair.
	    	return _getDataVisualizationProductVariableValue(_ptr, index_type, index_value);
	    }
	    
	    /**
	     * Returns the integer value for the specified variable type index.
	     * @param index_type (int) the index of variable type
	     * @param index_value (int) the requested position
	     * @return the integer value (int)
	     */
	    public int getDataVisualizationProductVariableValueAsInt(int index_type, int index_value)
	    {
	    	// The AsInt, ParseAsFloat, ParseShortAsInt and AsFloat variants call separate natives.
	    	// The name says which reading is taken, and they are not interchangeable.
	    	return _getDataVisualizationProductVariableValueAsInt(_ptr, index_type, index_value);
	    }
	    
	    /**
	     * Returns the float value for the specified variable type index.
	     * @param index_type (int) the index of variable type
	     * @param index_value (int) the requested position
	     * @return the float value (float)
	     */
	    public float getDataVisualizationProductVariableValueParseAsFloat(int index_type, int index_value)
	    {
	    	return _getDataVisualizationProductVariableValueParseAsFloat(_ptr, index_type, index_value);
	    }
	    
	    /**
	     * For the specified variable and index, it returns the a float value with the variable max treshold value.
	     * @param index_value (int) the index of variable type
	     * @return the float max variable treshold
	     */
	    public float getDataVisualizationProductVariableMaxThresholdParseAsFloat(int index_value)
	    {
	    	// Takes only one index, although the doc calls it the variable type index. Unlike the
	    	// value getters, it has no position argument.
	    	return _getDataVisualizationProductVariableMaxThresholdParseAsFloat(_ptr, index_value);
	    }
	    
	    /**
	     * For the specified variable and index, it returns the a float value with the variable min treshold value.
	     * @param index_value (int) the index of variable type
	     * @return the float min variable treshold
	     */
	    public float getDataVisualizationProductVariableMinThresholdParseAsFloat(int index_value)
	    {
	    	return _getDataVisualizationProductVariableMinThresholdParseAsFloat(_ptr, index_value);
	    }
	    
	    /**
	     * For the specified variable and index, it returns the a float value with the variable fill value.
	     * @param index_value (int) the index of variable type
	     * @return the float fill value
	     */
	    public float getDataVisualizationProductVariableFillValueParseAsFloat(int index_value)
	    {
	    	return _getDataVisualizationProductVariableFillValueParseAsFloat(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the short value as an integer.
	     * @param index_type (int) - the variable type index
	     * @param index_value (int) - the requested position
	     */
	    public int getDataVisualizationProductVariableValueParseShortAsInt(int index_type, int index_value)
	    {
	    	// Returns an int, although the name says the stored value is read as a short.
	    	return _getDataVisualizationProductVariableValueParseShortAsInt(_ptr, index_type, index_value);
	    }
	    
	    /**
	     * For the specified variable and index, it returns the a int value with the variable max treshold value.
	     * @param index_value (int) the index of variable type
	     * @return the int max variable threshold
	     */
	    public int getDataVisualizationProductVariableMaxThresholdAsInt(int index_value)
	    {
	    	return _getDataVisualizationProductVariableMaxThresholdAsInt(_ptr, index_value);
	    }
	    
	    /**
	     * For the specified variable and index, it returns the a int value with the variable min treshold value as an int.
	     * @param index_value (int) the index of variable type
	     * @return the int min variable threshold
	     */
	    public int getDataVisualizationProductVariableMinThresholdAsInt(int index_value)
	    {
	    	return _getDataVisualizationProductVariableMinThresholdAsInt(_ptr, index_value);
	    }
	    
	    /**
	     * For the specified variable and index, it returns the a int value with the variable max treshold value parsed as short.
	     * @param index_value (int) the index of variable type
	     * @return the int max variable threshold
	     */
	    public int getDataVisualizationProductVariableMaxThresholdParseShortAsInt(int index_value)
	    {
	    	// The ParseShortAsInt threshold getters call natives separate from the AsInt ones
	    	// above.
	    	return _getDataVisualizationProductVariableMaxThresholdParseShortAsInt(_ptr, index_value);
	    }
	    
	    /**
	     * For the specified variable and index, it returns the a int value with the variable min treshold value as short.
	     * @param index_value (int) the index of variable type
	     * @return the int min variable threshold
	     */
	    public int getDataVisualizationProductVariableMinThresholdParseShortAsInt(int index_value)
	    {
	    	return _getDataVisualizationProductVariableMinThresholdParseShortAsInt(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the float value for the specified variable type index.
	     * @param index_type (int) the index of variable type
	     * @param index_value (int) the requested position
	     * @return the float value (float)
	     */
	    public float getDataVisualizationProductVariableValueAsFloat(int index_type, int index_value)
	    {
	    	// A separate native from getDataVisualizationProductVariableValueParseAsFloat, even
	    	// though the doc text is the same.
	    	return _getDataVisualizationProductVariableValueAsFloat(_ptr, index_type, index_value);
	    }
	    
	    /**
	     * Returns the product latitude value as a float.
	     * @param index_value (int) the chosen index
	     * @return latitude (float) 
	     */
	    public float getDataVisualizationProductValueLatitude(int index_value)
	    {
	    	return _getDataVisualizationProductValueLatitude(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the product longitude value as a float.
	     * @param index_value (int) the chosen index
	     * @return longitude (float) 
	     */
	    public float getDataVisualizationProductValueLongitude(int index_value)
	    {
	    	return _getDataVisualizationProductValueLongitude(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the product value time parsed as hours.
	     * @param index_value (int) the chosen index
	     * @return hours (int) 
	     */
	    public int getDataVisualizationProductValueHours(int index_value)
	    {
	    	return _getDataVisualizationProductValueHours(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the product value time parsed as minutes.
	     * @param index_value (int) the chosen index
	     * @return minutes (int) 
	     */
	    public int getDataVisualizationProductValueMinutes(int index_value)
	    {
	    	return _getDataVisualizationProductValueMinutes(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the product value time parsed as seconds.
	     * @param index_value (int) the chosen index
	     * @return seconds (int) 
	     */
	    public int getDataVisualizationProductValueSeconds(int index_value)
	    {
	    	return _getDataVisualizationProductValueSeconds(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the product value time parsed as total seconds.
	     * @param index_value (int) the chosen index
	     * @return total seconds (int) 
	     */
	    public int getDataVisualizationProductValueTimeInSeconds(int index_value)
	    {
	    	// A total in seconds as an int. The hours, minutes and seconds getters above give the
	    	// parts of the same time.
	    	return _getDataVisualizationProductValueTimeInSeconds(_ptr, index_value);
	    }
	    
	    /**
	     * Returns the count of variable types of the current product.
	     * @return number of variable types (int)
	     */
	    public int getDataVisualizationProductVariableTypeCount()
	    {
	    	// The number of variable types. Valid index arguments of the per-type getters
	    	// presumably run from 0 up to this count minus one, with no bound check here.
	    	return _getDataVisualizationProductVariableTypeCount(_ptr);
	    }
	    
	    /**
	     * Returns the variable type descriptor for the specified index.
	     * @return variable type descriptor (char)
	     */
	    public char getDataVisualizationProductVariableTypeDescriptor(int index)
	    {
	    	// Returns a Java char, a 16-bit value.
	    	return _getDataVisualizationProductVariableTypeDescriptor(_ptr, index);
	    }
	    
	    /**
	     * For the specified index it returns the scale unit value parsed as float.
	     * @param index (int) index of product variable
	     * @return scaleunit (float)
	     */
	    public float getDataVisualizationProductVariableScaleUnitAsFloat(int index)
	    {
	    	return _getDataVisualizationProductVariableScaleUnitAsFloat(_ptr, index);
	    }
	    
	    /**
	     * For a variable type index it returns the name as a String value.
	     * @return variable name (String)
	     */
	    public String getDataVisualizationProductVariableName(int index)
	    {
	    	return _getDataVisualizationProductVariableName(_ptr, index);
	    }
	    
	    /**
	     * Returns the unit name for a specified variable type index.
	     * @param index (int) the index of the variable type
	     * @return the unit name (String)
	     */
	    public String getDataVisualizationProductVariableUnitName(int index)
	    {
	    	return _getDataVisualizationProductVariableUnitName(_ptr, index);
	    }
	    
	    /**
	     * Returns the variable type size in Bytes.
	     * @param index (int) the index of the variable type
	     * @return the variable type size in Bytes (int)
	     */
	    public int getDataVisualizationProductVariableSizeinBytes(int index)
	    {
	    	// A size in bytes for the variable type at index.
	    	return _getDataVisualizationProductVariableSizeinBytes(_ptr, index);
	    }
	    
	    /**
	     * Returns the description of the variable type.
	     * @param index (int) the index of the variable type
	     * @return the variable type description (String)
	     */
	    public String getDataVisualizationProductVariableDescription(int index)
	    {
	    	return _getDataVisualizationProductVariableDescription(_ptr, index);
	    }
	    
	    /**
	     * For a specified index, it returns the fill value as an int.
	     * @param index (int) the index of the variable type
	     * @return the fill value (int)
	     */
	    public int getDataVisualizationProductVariableFillValueAsInt(int index)
	    {
	    	return _getDataVisualizationProductVariableFillValueAsInt(_ptr, index);
	    }
	    
	    /**
	     * Returns the integer value for the specified variable type index.
	     * @param index (int) the index of variable type
	     * @return fill_value (int)
	     */
	    public int getDataVisualizationProductVariableFillValueParseShortAsInt(int index)
	    {
	    	// The fill value comes as an int read through the short parse path, separate from
	    	// getDataVisualizationProductVariableFillValueAsInt.
	    	return _getDataVisualizationProductVariableFillValueParseShortAsInt(_ptr, index);
	    }
	    
	    /**
	     * Show the 3D model for the chosen variable.
	     * @param variable_index (int) the index of variable type
	     * @param has_user_data (boolean) true if the product data has user data
	     */
	    public void makeDataVisualization3dProductVariableModel(int variable_index, boolean has_user_data)
	    {
	    	// has_user_data should match the value given to parseDataVisualizationProductData for
	    	// the same product.
	    	_makeDataVisualization3dProductVariableModel(_ptr, variable_index, has_user_data);
	    }
	    
	    /**
	     * Updates the model of the current variable type with the new values.
	     * @param index_type (int)   the current variable index
	     * @param min_value  (float) minimum value of the function vertical axis
	     * @param max_value  (float) maximum value of the function vertical axis
	     * @param z_scale    (float) the scale factor applied to data values
	     */
	    public void updateDataVisualization3dProductVariableValues(int index_type, float min_value, float max_value, float z_scale)
	    {
	    	// min_value and max_value bound the vertical axis and z_scale scales the data. All are
	    	// forwarded unchanged.
	    	_updateDataVisualization3dProductVariableValues(_ptr, index_type, min_value, max_value, z_scale);
	    }
	    
	    /**
	     * Updates the 3d cursor at the given value index.
	     * @param index_value (int) index position value
	     * @param min_value (float) minimum value of the function vertical axis
	     * @param max_value (float) maximum value of the function vertical axis
	     * @param z_scale (float) the scale factor applied to data values
	     */
	    public void updateDataVisualizationProductVariable3dCursor(int index_value, float min_value, float max_value, float z_scale)
	    {
	    	// Takes a value position, not a variable type index, together with the same axis
	    	// bounds and scale as the model update.
	    	_updateDataVisualizationProductVariable3dCursor(_ptr, index_value, min_value, max_value, z_scale);
	    }
	    
	    /**
	     * Returns the LUT index value to the color channel chosen.
	     * @param lut_index (int) the value of LUT index
	     * @param color_channel (short) the color channel
	     * @return color channel (float)
	     */
	    public float getDataVisualizationLUTIndexToColorChannel(int lut_index, short color_channel)
	    {
	    	// color_channel is a short and is forwarded unchanged.
	    	return _getDataVisualizationLUTIndexToColorChannel(_ptr, lut_index, color_channel);
	    }
	    
	    /**
		 * Returns the LUT index of a given variable
		 * @param index_variable_type (int) the variable index
		 * @param value_index (int) the value index
	     * @return the LUT index value (int)
		 */
	    public int getDataVisualizationProductValueLUTIndex(int index_variable_type, int value_index)
	    {
	    	// The LUT index returned here can be given to
	    	// getDataVisualizationLUTIndexToColorChannel.
	    	return _getDataVisualizationProductValueLUTIndex(_ptr, index_variable_type, value_index);
	    }
	    
	    /**
	     * Returns whether the variable is enabled.
	     * @param variable_index (int)
	     * @return true or false (boolean)
	     */
	    public boolean getDataVisualizationIsVariableEnabled(int variable_index)
	    {
	    	// Read from the native side each call.
	    	return _getDataVisualizationIsVariableEnabled(_ptr, variable_index);
	    }
	    
		/**
		 * These static natives take the handle explicitly. They are not in the same order as the
		 * wrappers, so match them by name.
		 */
		private static native void _setSceneView(long ptr, long scene_native_ptr);
		private static native void _setCurrentSceneController(long ptr, String scene_controller_name);
		private static native long _getDataVisualizationProductVariableValue(long ptr, int index_type, int index_value);		
		private static native int _getDataVisualizationProductVariableValueAsInt(long ptr, int index_type, int index_value);
		private static native float _getDataVisualizationProductVariableValueParseAsFloat(long ptr, int index_type, int index_value);
		private static native float _getDataVisualizationProductVariableMaxThresholdParseAsFloat(long ptr, int index_value);
		private static native float _getDataVisualizationProductVariableMinThresholdParseAsFloat(long ptr, int index_value);
		private static native float _getDataVisualizationProductVariableFillValueParseAsFloat(long ptr, int index_value);
		private static native float _getDataVisualizationProductValueLatitude(long ptr, int index_value);
		private static native float _getDataVisualizationProductValueLongitude(long ptr, int index_value);
		private static native int _getDataVisualizationProductValueHours(long ptr, int index_value);
		private static native int _getDataVisualizationProductValueMinutes(long ptr, int index_value);
		private static native int _getDataVisualizationProductValueSeconds(long ptr, int index_value);
		private static native int _getDataVisualizationProductValueTimeInSeconds(long ptr, int index_value);
		private static native int _getDataVisualizationProductVariableTypeCount(long ptr);
		private static native char _getDataVisualizationProductVariableTypeDescriptor(long ptr, int index);
		private static native float _getDataVisualizationProductVariableScaleUnitAsFloat(long ptr, int index);
		private static native String _getDataVisualizationProductVariableName(long ptr, int index);
		private static native String _getDataVisualizationProductVariableUnitName(long ptr, int index);
		private static native int _getDataVisualizationProductVariableSizeinBytes(long ptr, int index);
		private static native String _getDataVisualizationProductVariableDescription(long ptr, int index);
		private static native int _getDataVisualizationProductVariableFillValueAsInt(long ptr, int index);
		private static native int _getDataVisualizationProductVariableFillValueParseShortAsInt(long ptr, int index_value);
		private static native void _makeDataVisualization3dProductVariableModel(long ptr, int variable_index, boolean has_user_data);
		private static native void _updateDataVisualization3dProductVariableValues(long ptr, int index_type, float min_value, float max_value, float z_scale);
		private static native void _updateDataVisualizationProductVariable3dCursor(long ptr, int index_value, float min_value, float max_value, float z_scale);
		/**
		 * The data and length go to native exactly as passed to parseDataVisualizationProductData.
		 */
		private static native void _parseDataVisualizationProductData(long ptr, byte[] data, int data_length, boolean has_user_data);
		private static native int _getDataVisualizationProductValueCount(long ptr);
		private static native float _getDataVisualizationLUTIndexToColorChannel(long ptr, int lut_index, short color_channel);
		private static native int _getDataVisualizationProductValueLUTIndex(long ptr, int index_variable_type, int value_index);
		private static native boolean _getDataVisualizationIsVariableEnabled(long ptr, int variable_index);
		private static native int _getDataVisualizationProductVariableValueParseShortAsInt(long ptr, int index_type, int index_value);
	    private static native int _getDataVisualizationProductVariableMaxThresholdAsInt(long ptr, int index_value);
	    private static native int _getDataVisualizationProductVariableMinThresholdAsInt(long ptr, int index_value);
	    private static native int _getDataVisualizationProductVariableMaxThresholdParseShortAsInt(long ptr, int index_value);
	    private static native int _getDataVisualizationProductVariableMinThresholdParseShortAsInt(long ptr, int index_value);
		private static native float _getDataVisualizationProductVariableValueAsFloat(long ptr, int index_type, int index_value);
	}
}
