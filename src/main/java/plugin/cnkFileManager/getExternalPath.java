/*
 * Lua function for a Corona plugin that resolves an external-storage folder for the app and
 * reports it to a Lua listener as an event. invoke parses the options table on a fresh per-call
 * instance, then the inner permission handler checks or requests WRITE_EXTERNAL_STORAGE, and run
 * is reached only when that permission is granted. run resolves the folder through getFinalPath,
 * optionally creates it, and tests its read and write state. Results and errors go through
 * dispatchEvent, which builds a string-valued event table on the runtime thread, calls the
 * listener, then releases the listener reference and clears the option fields. Two static helpers
 * copy or merely count the bytes of a file or content URI.
 */
package plugin.cnkFileManager;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * Class: getExternalPath
 * The objetive is to get the path of external storage
 */
public class getExternalPath implements NamedJavaFunction {
	/**
	 * Passed to CoronaLua.newEvent as the event name and to isListener, so the listener is found
	 * by this name when it is a table.
	 */
	private static final String EVENT_NAME = "getExternalPathEvent";
	/**
	 * Registry reference to the Lua listener; -1 means none was given or cleanGarbage has already
	 * released it.
	 */
	private int fListener = -1;
	/**
	 * Option values set by invoke and read later by run, possibly after an asynchronous permission
	 * prompt; cleanGarbage resets them to null after the event is sent.
	 */
	private Boolean mkDir;
	private String mainFolder;
	private String subFolder;
	private Boolean isRemovable;
	private Boolean isPublic;
	/*
	 * False for the instance registered with Lua, which hands each call to an instance of its own,
	 * so that a call made before an earlier call's event keeps its own values and listener.
	 */
	private boolean forOneCall;
	
	/**
	 * Name under which Lua calls this function.
	 */
	@Override
	public String getName() {
		return "getExternalPath";
	}
	
	/*
	 * Receive the LUA object.
	 */
	@Override
	public int invoke(LuaState L) {
		// Both the registered instance and its copy return 0, so Lua gets no return values and
		// results arrive only through the event.
		if (!forOneCall) {
			getExternalPath call = new getExternalPath();
			call.forOneCall = true;
			return call.invoke(L);
		}
		try
		{
            // A non-table first argument throws here and lands in the catch below.
            L.checkType(1, LuaType.TABLE);
			
			L.getField(1, "listener");
			if ( CoronaLua.isListener( L, -1, EVENT_NAME ) ) 
			{
				// newRef pins the listener in the Lua registry so it can still be called from a
				// later runtime task, after invoke has returned; cleanGarbage releases it.
				fListener = CoronaLua.newRef( L, -1 );
			}
			else 
			{
				fListener = -1;
			}
			
			L.getField(1, "mainFolder");
			// Missing or nil fields take these defaults: mainFolder and subFolder "", mkDir true,
			// isPublic and isRemovable false.
			mainFolder = L.checkString(-1, "");
			L.pop(1);
			
			L.getField(1, "subFolder");
			subFolder = L.checkString(-1, "");
			L.pop(1);
			
			L.getField(1, "mkDir");
			mkDir = L.checkBoolean(-1, true);
			L.pop(1);
			
			L.getField(1, "isPublic");
			isPublic = L.checkBoolean(-1, false);
			L.pop(1);
			
			L.getField(1, "isRemovable");
			isRemovable = L.checkBoolean(-1, false);
			L.pop(1);
			
		} catch (Exception ex) {
			// Bad input reports errorCode 2, the same code used for a refused permission, told
			// apart only by the error text.
			ex.printStackTrace();
			Map<String, String> event = new HashMap<String, String>();
			event.put("error", "Error in provided data");
			event.put("errorCode", "2");
			dispatchEvent(event);
			return 0;
		}
		
		//Handle permission request
		getExternalPathRequestPermission resultHandler = new getExternalPathRequestPermission();
		// handleRun either starts the lookup, reports an error, or waits for the permission
		// callback; invoke returns 0 in each case, before any event is delivered.
		resultHandler.handleRun(L);
        return 0;
	}
	
	private void run (final LuaState L) {
		
        // The lookup is queued as a runtime task rather than done inline, so it runs on the Corona
        // runtime thread even when started from the permission callback.
        CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
        dispatcher.send( new CoronaRuntimeTask() {
            @Override
            public void executeUsing( CoronaRuntime runtime ) {
                runtime.getLuaState();
                
                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            	// With no Corona activity the task ends and no event is sent.
            	if (activity != null) {
            		Context coronaApplication = CoronaEnvironment.getApplicationContext();
            		
            		// Only the primary external storage state is checked here, even when
            		// isRemovable selects another volume; the per-path checks below test the
            		// chosen folder itself.
            		if (!isExternalStorageReadable()) {
            			//Send not-success event.
            	    	Map<String, String> event = new HashMap<String, String>();
            	    	event.put( "error", "External Storage Can't be Readed!" );
            	    	event.put( "errorCode", "3" );
                    	dispatchEvent(event);
                	} else {
                		try {
                        	File destPath = getFinalPath(coronaApplication, mainFolder, isPublic, isRemovable);
                    		// null comes from options that name no resolvable folder, such as
                    		// isPublic true with mainFolder "" or "myFolder", or from the platform
                    		// returning no directory.
                    		if (destPath == null) {
                    			Map<String, String> event = new HashMap<String, String>();
                    	    	event.put( "error", "Bad Arguments Provided! Not possible to get the correct path." );
                    	    	event.put( "errorCode", "6" );
                    	    	dispatchEvent(event);
                    		} else {
                    			//Validate folder
                    			if (subFolder.length()>0)
                    				destPath = new File(destPath + File.separator + subFolder);

                        		// done and errorCode are always set; mkDir, okToRead and okToWrite
                        		// appear only when their check passes, so Lua must test them for
                        		// nil rather than for a false value.
                        		Map<String, String> event = new HashMap<String, String>();
                                event.put("done", "ok");
                                event.put("errorCode", "0");
                                // The && short-circuits, so mkDir false never calls createDir;
                                // with mkDir true and a folder that already exists, createDir is
                                // false and "mkDir" is left out.
                                if (mkDir && createDir(destPath))
                                	event.put("mkDir", "created");
                                if (isExternalStorageReadableAtPath(destPath))
                                	event.put("okToRead", "ok");
                                if (isExternalStorageWritableAtPath(destPath))
                                	event.put("okToWrite", "ok");
                        		// Example: mainFolder "DIRECTORY_PICTURES", subFolder "thumbs",
                        		// both flags false gives the app's external Pictures directory
                        		// with "/thumbs" appended.
                        		event.put("path", destPath.toString());
                        		
                        		dispatchEvent(event);
                    		}
                        	
                        } catch(Exception ex) {
                        	// Any exception from resolving or checking the path is reported as
                        	// errorCode 5.
                        	ex.printStackTrace();
                        	Map<String, String> event = new HashMap<String, String>();
                        	event.put( "error", "Error getting the path!" );
                        	event.put( "errorCode", "5" );
                        	dispatchEvent(event);
                        }
                	}
            	}
            }
        });
	}
	
	/*
	 * The objetive is to return the correct path from where to get the Storage Directory
	 */
	private File getFinalPath( Context context, final String request, Boolean isPublic, Boolean isRemovable ) {
		File finalPath;
		// DIRECTORY_DOCUMENTS exists only from KitKat (API 19), so older releases build a
		// "Documents" folder under the storage root by hand.
		boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		File[] theResult;
		
		// isPublic is tested first, so isRemovable has no effect on a public request; names match
		// case-insensitively, so "directory_music" works too.
		if (isPublic) {
			//Only allowed folders
			if ("DIRECTORY_ALARMS".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_ALARMS );
			else if ("DIRECTORY_DCIM".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
			else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(request)) {
				if(isKitKat) 
					finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS );
				else {
					finalPath = new File(Environment.getExternalStorageDirectory() + "/Documents");
				}
			} else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
			else if ("DIRECTORY_MOVIES".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES );
			else if ("DIRECTORY_MUSIC".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC );
			else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_NOTIFICATIONS );
			else if ("DIRECTORY_PICTURES".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
			else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PODCASTS );
			else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(request))
				finalPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_RINGTONES );
			else finalPath = null; //NOT POSSIBLE TO SAVE PUBLIC NON-MEDIA FILES!!! ONLY PUBLIC FILES TYPE DIRECTORY
		} else if (!isRemovable) {
			//App-specific folders on primary storage; any other name is used as a custom folder
			if ("DIRECTORY_ALARMS".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_ALARMS );
			else if ("DIRECTORY_DCIM".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_DCIM );
			else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(request)) {
				if(isKitKat) 
					finalPath = context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS );
				else {
					// This fallback points into the shared storage root, not into the app's own
					// folder, even in the app-specific branch.
					finalPath = new File(Environment.getExternalStorageDirectory() + "/Documents");
				}
			} else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS );
			else if ("DIRECTORY_MOVIES".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_MOVIES );
			else if ("DIRECTORY_MUSIC".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_MUSIC );
			else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_NOTIFICATIONS );
			else if ("DIRECTORY_PICTURES".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
			else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_PODCASTS );
			else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(request))
				finalPath = context.getExternalFilesDir( Environment.DIRECTORY_RINGTONES );
			else if (request.length()==0)
				finalPath = context.getExternalFilesDir(null);
			else {
				// A name outside the fixed list becomes a subfolder of the app's external files
				// directory; "" selected the root of that directory just above.
				finalPath = context.getExternalFilesDir(request);
			}
		} else {
			//Removable storage: app-specific folders; any other name is used as a custom folder
			if ("DIRECTORY_ALARMS".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_ALARMS);
			else if ("DIRECTORY_MOVIES".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
			else if ("DIRECTORY_MUSIC".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
			else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_NOTIFICATIONS);
			else if ("DIRECTORY_PICTURES".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
			else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);
			else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_RINGTONES);
			else if ("DIRECTORY_DCIM".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
			else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
			else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(request))
				theResult = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
			else if (request.length()==0)
				theResult = context.getExternalFilesDirs(null);
			else {
				// getExternalFilesDirs returns one entry per storage volume, primary first, with
				// the same custom-name rule as the branch above.
				theResult = context.getExternalFilesDirs(request);
			}
				
			//Second entry is the removable storage, if any and available; otherwise use the primary one
			if (theResult.length>1 && theResult[1] != null)
				finalPath = theResult[1];
			else
				finalPath = theResult[0];
		}
		
		// May be null; run turns null into errorCode 6.
		return finalPath;
	}
	
	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
	    // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so yields false here.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/* Checks if external storage is available to at least read */
	private boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    // Read-only mounts count as readable, so run goes on and reports the path without
	    // okToWrite.
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Same rule as isExternalStorageWritable but for the volume holding path; a null path gives
	 * false.
	 */
	private boolean isExternalStorageWritableAtPath(File path) {
		boolean result = false;
		if (path != null) {
			String state;
			// getExternalStorageState(File) exists from Lollipop; older releases use
			// getStorageState(File).
			boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
			if (isLollipop)
				state = Environment.getExternalStorageState(path);
			else
				state = Environment.getStorageState(path);

		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        result = true;
		    }
		}
		return result;
	}
	
	private boolean isExternalStorageReadableAtPath(File path) {
		boolean result = false;
		if (path != null) {
			String state;
			boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
			if (isLollipop)
				state = Environment.getExternalStorageState(path);
			else
				state = Environment.getStorageState(path);

		    // Read-only mounts count as readable here as well.
		    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        result = true;
		    }
		}
		return result;
	}
	
	private Boolean createDir(File path) {
		// mkdirs returns false when the directory already exists, so true means it was newly
		// created; an existing folder gives false without error.
		return ((path!=null && isExternalStorageWritableAtPath(path) && path.mkdirs())?true:false);
	}
	
	/*Return the number of bytes read, or -1 if no source or destination, or on error.*/
    private static int copyFileStream( File dest, Uri uri, Context context, Boolean dummyMode ) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        int realSize = 0;
        int length = 0;
        
        if( dest == null || uri == null ) {
        	realSize = -1;
        	return realSize;
        }

        try {
            is = context.getContentResolver().openInputStream(uri);
            if(dummyMode==false)
            	os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            if(is != null) {
            	// read returns -1 at end of stream, ending the loop; example: a 2500-byte source
            	// is read as 1024, 1024 and 452, giving 2500.
            	while ((length = is.read(buffer)) > 0) {
            		if(dummyMode==false)
            			os.write(buffer, 0, length);
            		realSize += length;
            	}
            } else {
            	// A null stream from the resolver is reported as -1.
            	realSize = -1;
            }
        } catch (Exception e) {
        	// Failures inside the copy become -1; only an exception thrown by close in finally
        	// leaves the method as IOException.
        	realSize = -1;
        } finally {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
        return realSize;
    }
    
    /*Return the number of bytes read, or -1 if no source or destination, or on error.*/
    private static int copyFilePath( File dest, File source, Context context, Boolean dummyMode ) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        int realSize = 0;
        int length = 0;
        
        if( dest == null || source == null ) {
        	realSize = -1;
        	return realSize;
        }

        try {
            is = new FileInputStream(source);
            if(dummyMode==false)
            	os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            while ((length = is.read(buffer)) > 0) {
            	// In dummyMode os stays null, and this test keeps write from being called on it.
            	if(dummyMode==false)
        			os.write(buffer, 0, length);
        		realSize += length;
            }
        } catch (Exception e) {
        	realSize = -1;
        } finally {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
        return realSize;
    }
	
	
	/*
	 * Frees the listener reference and clears the stored values
	 */
	private void cleanGarbage(LuaState L) {
		// -1 means no reference is held, so deleteRef is skipped; resetting to -1 keeps a later
		// call from freeing the same reference twice.
		if (fListener != -1) {
            CoronaLua.deleteRef( L, fListener );
            fListener = -1;
        }
		// These are cleared only after the event is sent, by which time run has finished reading
		// them.
		subFolder = null;
		isRemovable = null;
		isPublic = null;
		mkDir = null;
    }
    
    //Function to generate the Event
    private void dispatchEvent(Map<String,String> table)
    {
    	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Building and delivering the event inside a runtime task means the LuaState is touched
        // only on the runtime thread.
        activity.getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {

            @Override
            public void executeUsing(CoronaRuntime runtime) {
            	// newEvent pushes a fresh table whose name field is EVENT_NAME; the loop below
            	// fills that table.
            	LuaState L = runtime.getLuaState();
            	
            	//Prepare to create the event
                CoronaLua.newEvent( L, EVENT_NAME );
                
        		//Set values to the Event - Generic function to Set Event values with Hashmap keys
            	final int luaTableStackIndex = -2;
            	for (Map.Entry<String, String> entry : table.entrySet()) {
            	    String key = entry.getKey();
            	    String val = entry.getValue();
            	    
            	    // HashMap accepts null keys and values; such entries are skipped rather than
            	    // pushed.
            	    if (key == null || val == null)
            	    	continue;

        			L.pushString(val);
                    // After pushString the event table sits at -2; setField pops the value,
                    // leaving the table on top for the next entry.
                    L.setField( luaTableStackIndex, key );
            	}
            	
        		//Finally, dispatch the events
            	try {
            		// Exceptions from the listener are swallowed, and finally releases the
            		// listener reference and option values whether or not the call succeeded.
            		CoronaLua.dispatchEvent(L, fListener, 0);
                    
            	} catch(Exception ignored) {
            	} finally {
                	//Free all the references
                	cleanGarbage(L);
            	}
            }
        });
    }

    /**
     * getExternalPathRequestPermission is a class to request user before use getExternalPath
     */
    private class getExternalPathRequestPermission implements CoronaActivity.OnRequestPermissionsResultHandler {
    	/**
    	 * The permission callback gets no LuaState, so the one from handleRun is kept here for
    	 * run; being an inner class, the handler works on the per-call instance's fields.
    	 */
    	LuaState extL;
    	/**
         * Prepares to handlerun.
         * 
         */
    	private void handleRun(LuaState L) {
    		extL = L;
    		//Handle permissions
    		PermissionsServices permissionsServices = new PermissionsServices( CoronaEnvironment.getApplicationContext() );
    		// Only WRITE_EXTERNAL_STORAGE is checked; its state picks one of three paths below.
    		PermissionState writeExternalStoragePermissionState = permissionsServices.getPermissionStateFor( Manifest.permission.WRITE_EXTERNAL_STORAGE );
    		switch (writeExternalStoragePermissionState) {
            	// MISSING means the app manifest lacks the permission: an alert is shown and
            	// errorCode 1 is sent.
            	case MISSING:
            		permissionsServices.showPermissionMissingFromManifestAlert(Manifest.permission.WRITE_EXTERNAL_STORAGE, "ERROR - Developer must include WRITE_EXTERNAL_STORAGE to the build.settings!");
            		Map<String, String> event = new HashMap<String, String>();
            		event.put( "error", "Not WRITE_EXTERNAL_STORAGE included at build.setting");
            		event.put( "errorCode", "1" );
                	dispatchEvent(event);
            		break;
            	case DENIED:
            		// When the user chose never to be asked again, nothing is requested and the
            		// refusal is reported.
            		if (!permissionsServices.shouldNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            			//Enable callback to parse other errors
    					PermissionsSettings settings = new PermissionsSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    					// Passing this as handler makes the user's answer arrive in
    					// onHandleRequestPermissionsResult.
    					permissionsServices.requestPermissions(settings, this);
                	} else {
                		Map<String, String> refused = new HashMap<String, String>();
                		refused.put( "error", "User refused" );
                		refused.put( "errorCode", "2" );
                		dispatchEvent(refused);
                	}
    				break;
            	// GRANTED and any other state go straight to the path lookup.
            	case GRANTED: default: //fall through
            		run(extL); //If user has already granted the permission, then go get the external path
            		break;

            }
    	}
    	
	    @Override
	    public void onHandleRequestPermissionsResult(
	            CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
	        // Remove the activity's permission request handler.
	        PermissionsSettings permissionsSettings = activity.unregisterRequestPermissionsResultHandler(this);
	        // The handler's settings may be null, so markAsServiced is only called when present.
	        if (permissionsSettings != null) {
	            permissionsSettings.markAsServiced();
	        }

	        // Handle the new request permissions state.
	        PermissionsServices permissionsServices = new PermissionsServices(activity);
	        // The state is read again from PermissionsServices, so requestCode, permissions and
	        // grantResults are not consulted.
	        PermissionState state = permissionsServices.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        if (state == PermissionState.GRANTED) {
	        	run(extL); //If user has granted the permission, then go get the external path
	        } else {
	        	//Send not-success event.
	        	Map<String, String> event = new HashMap<String, String>();
	        	// A refusal after the prompt is errorCode 2, the same as a never-ask-again refusal
	        	// in handleRun.
	        	event.put( "error", "User refused" );
	        	event.put( "errorCode", "2" );
	        	dispatchEvent(event);
	        }
	    }
    	
    }
}
