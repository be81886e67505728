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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a named java function.
 * The "getName()" function returns the Lua name of the function.
 * The "invoke" function is a callback for when this function is called from Lua.
 */
public class copyFileToExternalStorage implements NamedJavaFunction {
	/**
	 * This corresponds to the event name, e.g. [Lua] event.name
	 */
	private static final String EVENT_NAME = "copyFileToExternalStorageEvent";
	/**
	 * Registry reference to the Lua listener, or -1 when none was given; cleanGarbage releases it
	 * and resets it to -1.
	 */
	private int fListener = -1;
	/**
	 * These fields carry one request from invoke to the deferred copy on the runtime thread;
	 * cleanGarbage nulls them after each dispatched event.
	 */
	private String origenFilePath;
	private String mainFolder;
	private String subFolder;
	private String newFileName;
	private Boolean isPublic;
	private Boolean isRemovable;
	/**
	 * False for the instance registered with Lua, which hands each call to an instance of its own,
	 * so that a call made before an earlier call's event keeps its own request and listener.
	 */
	private boolean forOneCall;
		
	@Override
	public String getName() {
		return "copyFileToExternalStorage";
	}

	/**
	 * This method is called when the Lua function is called. 
	 *
	 * @param L Reference to the Lua state.
	 * 	                 Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values to be returned by the Lua function.
	 */
	@Override
	public int invoke(LuaState L) {
		if (!forOneCall) {
			copyFileToExternalStorage call = new copyFileToExternalStorage();
			call.forOneCall = true;
			return call.invoke(L);
		}
		// Set to false only when no usable "file" entry was found, which skips the permission
		// step.
		Boolean sigue = true;
		try{
			// If argument 1 is not a table, this throws, and the catch below reports errorCode 2.
			L.checkType(1, LuaType.TABLE);
			L.getField(1, "listener");
			if (CoronaLua.isListener(L, -1, EVENT_NAME)) { fListener = CoronaLua.newRef(L, -1); }
			else { fListener = -1; }
			// A nil field falls back to the given default, and each pop keeps the stack as it was
			// before the read.
			L.getField(1, "mainFolder"); mainFolder = L.checkString(-1, ""); L.pop(1);
			L.getField(1, "subFolder"); subFolder = L.checkString(-1, ""); L.pop(1);
			L.getField(1, "isPublic"); isPublic = L.checkBoolean(-1, false); L.pop(1);
			L.getField(1, "isRemovable"); isRemovable = L.checkBoolean(-1, false); L.pop(1);
			L.getField(1, "newFileName"); newFileName = L.checkString(-1, ""); L.pop(1);
			L.getField(1, "file");
			int numFiles = 0;
			if (L.isTable(-1)) {
				// Sequence length of the "file" table; a missing field, a non-table or an empty
				// table all leave numFiles at 0.
				numFiles = L.length(-1); //+1
			} 
			List<String> files = new ArrayList<String>();
			if (numFiles > 0) {
				for (int i = 1; i<= numFiles; i++) {
					// Pushes file[i] above the "file" table.
					L.rawGet(-1, i); //+2
					L.getField(-1, "filename"); String fileName = L.toString(-1); L.pop(1); // local fileName = file[i].filename -1
					L.getField(-1, "baseDir"); //+3
					//templateFilePath = system.pathForFile( fileName, file[n].baseDir )
					L.getGlobal("system"); // +4
					L.getField(-1, "pathForFile");//+5
					L.pushString(fileName); //+6
					// The stack top is fileName, pathForFile, system, baseDir, so -4 copies
					// baseDir as the second argument.
					L.pushValue(-4); //+7
					// Calls system.pathForFile(fileName, baseDir); the function and both arguments
					// are replaced by the one result.
					L.call(2, 1); //+5
					String filePath = L.toString(-1); //+5
					files.add(filePath);
					L.pop(1); //+4
					L.pop(1); //+3	
					// Removes baseDir and file[i], so the "file" table is at -1 again for the next
					// rawGet.
					L.pop(2); //+1
				}
				//Only 1 file allowed
				origenFilePath = files.get(0);				
			} else {
				sigue = false;
			}
			L.pop(1); //pop "file" table
		}catch(Exception ex){
			ex.printStackTrace();
			// Error codes sent to Lua: 1 permission missing from the manifest, 2 bad data or
			// refused, 3 storage not writable, 4 copy failed, 5 exception while preparing, 6 no
			// destination path.
			Map<String, String> map  = new HashMap<String, String>();
			map.put("error","Error in provided data");
			map.put("errorCode","2");
			dispatchEvent(map);
			return 0;
		}
		if(sigue){
			// The copy runs only after the write permission check, either at once or from the
			// permission result callback.
			copyFileToESRequestPermission resultHandler=new copyFileToESRequestPermission();
			resultHandler.handleRun(L);
		}else {
			Map<String, String> map  = new HashMap<String, String>();
			map.put("error","Error in provided data (No file provided)");
			map.put("errorCode","2");
			dispatchEvent(map);
		}
		
		// Return 0 since we are not returning any values back to Lua.
		return 0;
	}
	
	
	
	private void run(LuaState L){
		// The task is queued to the runtime that owns L and runs later on its thread, so the
		// fields set in invoke are read then.
		CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		
		dispatcher.send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L=runtime.getLuaState();
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if(null != activity){
					Context coronaApplication = CoronaEnvironment.getApplicationContext();
					if (!isExternalStorageWritable()){
						Map<String, String> map  = new HashMap<String, String>();
						map.put("error","External Storage Can't be Written!");
						map.put("errorCode","3");
						dispatchEvent(map);
					}else{
						try {
							File origFile= new File(origenFilePath);
							// Last path segment of the source; for example "/x/y/photo.jpg" gives
							// "photo.jpg". An empty newFileName keeps it.
							String finalFileName=origFile.getName();
							if (newFileName.length()>0){
								finalFileName=newFileName;
							}
							// Null when the folder name does not match a public directory, or when
							// the platform returns no directory.
							File destPath=getFinalPath(coronaApplication,mainFolder,isPublic,isRemovable);
							if (destPath==null){
								Map<String, String> map  = new HashMap<String, String>();
								map.put("error","Bad Arguments Provided! Not possible to get the correct path.");
								map.put("errorCode","6");
								dispatchEvent(map);
							}else{
								if (subFolder.length()>0){
									// subFolder may hold nested segments such as "a/b"; createDir
									// makes all of them.
									destPath=new File(destPath+File.separator+subFolder);
								}
								// Directories are created only when the volume at destPath reports
								// MEDIA_MOUNTED; otherwise opening the output fails and errorCode
								// 4 is sent.
								createDir(destPath);
								File destFile= new File(destPath,finalFileName);
								// Returns the number of bytes copied, or -1. An empty source gives
								// 0, which counts as success.
								int myOK=copyFilePath(destFile, origFile, coronaApplication, false);
								if (myOK>=0){
										Map<String, String> map  = new HashMap<String, String>();
										map.put("done","ok");
										map.put("errorCode","0");
										map.put("destFileName",finalFileName);
										map.put("destPath",destPath.toString());
										map.put("size",String.valueOf(myOK));
										dispatchEvent(map);
								}else{
									Map<String, String> map  = new HashMap<String, String>();
									map.put("error","Error while coping the file!");
									map.put("errorCode","4");
									dispatchEvent(map);
								}
							}
						}catch(Exception ex){
							// Also reached when closing a stream throws, since copyFilePath lets
							// close errors propagate.
							ex.printStackTrace();
							Map<String, String> map  = new HashMap<String, String>();
							map.put("error","Error preparing the copy!");
							map.put("errorCode","5");
							dispatchEvent(map);
						}
					}
				}	
			}
		});
		
	}
	
	private File getFinalPath(Context context,String request, Boolean isPublic, Boolean isRemovable){
		File finalPath=null;
		// KITKAT is API 19, the level that added DIRECTORY_DOCUMENTS.
		boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		// The public branch has no fallback, so an empty or unknown mainFolder leaves finalPath
		// null.
		if (isPublic){
			if ("DIRECTORY_ALARMS".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
			} else if ("DIRECTORY_DCIM".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			} else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(request)) {
				if (isKitKat) {//DIRECTORY_DOCUMENTS  is Kitkat ^
				    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				}else{
					finalPath = new File(Environment.getExternalStorageDirectory() + "/Documents");
				}
			} else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			} else if ("DIRECTORY_MOVIES".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			} else if ("DIRECTORY_MUSIC".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			} else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
			} else if ("DIRECTORY_PICTURES".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			}else if  ("DIRECTORY_PODCASTS".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
			    }else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(request)) {
			    finalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
			}
		}else{
			// isRemovable is only consulted for app-specific directories.
			if (!isRemovable){
				//Estos no son exactamente externos solo se presentan como si lo fueran
				if ("DIRECTORY_ALARMS".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
				} else if ("DIRECTORY_DCIM".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
				} else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(request)) {
					if (isKitKat) {///// Api < 19 has no DIRECTORY_DOCUMENTS
						finalPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
					}else{
						finalPath = new File(Environment.getExternalStorageDirectory() + "/Documents");
					}
				} else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				} else if ("DIRECTORY_MOVIES".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
				} else if ("DIRECTORY_MUSIC".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
				} else if  ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
				} else if ("DIRECTORY_PICTURES".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				} else if  ("DIRECTORY_PODCASTS".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
				} else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(request)) {
					finalPath = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
				} else if (request.length()==0 ){
					finalPath = context.getExternalFilesDir(null);  // External storage's app specific dir root.
				}else{
					// A name that is not a standard directory becomes a custom subdirectory of the
					// app-specific external directory.
					finalPath = context.getExternalFilesDir(request);
				}
			}else{//removable
				File[] filesPath;
				if ("DIRECTORY_ALARMS".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_ALARMS);
				} else if ("DIRECTORY_MOVIES".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
				} else if ("DIRECTORY_MUSIC".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
				} else if ("DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_NOTIFICATIONS);
				} else if ("DIRECTORY_PICTURES".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
				} else if ("DIRECTORY_PODCASTS".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);
				} else if ("DIRECTORY_RINGTONES".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_RINGTONES);
				} else if ("DIRECTORY_DCIM".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
				} else if ("DIRECTORY_DOCUMENTS".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
				} else if ("DIRECTORY_DOWNLOADS".equalsIgnoreCase(request)) {
				    filesPath = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
				} else if (request.length()==0 ){
					filesPath = context.getExternalFilesDirs(null); // External storage's app specific dir root.
				}else{
					filesPath = context.getExternalFilesDirs(request);
				}
				// The second entry is the removable storage; fall back to the primary one
				if (filesPath.length > 1 && filesPath[1] != null) {
					// getExternalFilesDirs holds a null entry for a volume that is not available,
					// and then the primary one is used.
					finalPath=filesPath[1];
				}else if (filesPath.length > 0) {
					finalPath=filesPath[0];
				}
			}
		}
		return finalPath;	
	}
	
	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // MEDIA_MOUNTED_READ_ONLY does not count as writable.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/* Checks if external storage is available to at least read */
	private boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	//its valid for kitkat or higuer ^
	private boolean isExternalStorageWritableAtPath(File path) {
	    String state = null;
	    if (null != path) {
	        // getExternalStorageState(File) is API 21; getStorageState(File) is used below it.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
	        	state = Environment.getExternalStorageState(path);//api 21 ^
	        }else{
	            state = Environment.getStorageState(path);//api 19 ^
	        }
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            return true;
	        }
	        return false;
	    }
		return false;
	}
	
	
	
	//its valid for kitkat or higuer ^
	private boolean isExternalStorageReadableAtPath(File path) {
	    String state = null;
	    if (null != path) {
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
	        	state = Environment.getExternalStorageState(path);//api 21 ^
	        }else{
	            state = Environment.getStorageState(path);//api 19 ^
	        }
	        if (Environment.MEDIA_MOUNTED.equals(state) ||
	          Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	            return true;
	        }
	        return false;
	    }
		return false;
	}
	

	private void createDir(File path){
		if(null!=path){
			if (isExternalStorageWritableAtPath(path)){
				path.mkdirs();
			}
		}
	}
	
	//------------------------------------------------------------------------
	//Obtiene los datos desde un Uri mediante el ContentResolver
	//e itera un buffer que copia el contenido a un FileOutputStream generalmente
	//armado sobre un archivo del sistema.
	//DummyMode simula el proceso sin realizar las operaciones reales sobre el archivo//
	//devuelve el tamaño real de lo copiado.
	private static int copyFileStream(File dest, Uri uri,Context context,Boolean dummyMode) throws IOException{
	    InputStream is = null;
	    OutputStream os = null;
	    int realSize=0;
	    // -1 always means failure; a valid copy returns its byte count, 0 or more.
	    if ((dest==null)||(uri==null)){
	    	return -1;
	    }
	    try {
	        is=context.getContentResolver().openInputStream(uri);
	        // In dummyMode no output is opened and only the bytes read are counted.
	        if (!dummyMode) {
	        	os = new FileOutputStream(dest);
	        }
	        // Reads in 1024-byte chunks; for example a 2500-byte source reads 1024, 1024 and 452
	        // bytes, for a total of 2500.
	        byte[] buffer = new byte[1024];
	        int length;
	        if (is!=null){
	            while ((length = is.read(buffer)) > 0) {
	        		if (!dummyMode) {
	                	os.write(buffer, 0, length);
	                }
	                realSize=realSize+length;
	            }
	        }else{
	        	// openInputStream returned no stream, which is reported as a failure.
	        	realSize=-1;
	        }
	    } catch (Exception e) {
	    		realSize=-1;
	    } finally {
	    	
	    	// Both streams are closed even after a failure, and a close error is thrown to the
	    	// caller.
	    	if (null != is) {
	    		is.close();
	    	}
	    	if (null != os) {
	    		os.close();
	    	}    
	    }
	    return realSize;
	}
	//------------------------------------------------------------------------
	private static int copyFilePath(File dest, File source, Context context, Boolean dummyMode) throws IOException{
	    InputStream is = null;
	    OutputStream os = null;
	    int realSize=0;
	    if ((dest==null)||(source==null)){
	    	realSize=-1;
	    }else{
	    	try {
	    	    is = new FileInputStream(source);
	    	    if (!dummyMode) {
	    	    	os = new FileOutputStream(dest);
	    	    }
	    	    byte[] buffer = new byte[1024];
	    	    int length;
	    	    while ((length = is.read(buffer)) > 0) {
	    	    	if (!dummyMode) {
	    	        	os.write(buffer, 0, length);
	    	        }
	    	        realSize=realSize+length;
	    	    }
	    	} catch (Exception e) {
	    		// Any read, write or open error turns the result into -1; a partly written dest
	    		// file is left in place.
	    		realSize=-1;
	    	} finally {
	    	    if (null != is) {
	    	    	is.close();
	    	    }
	    	    if (null != os) {
	    	    	os.close();
	    	    }
	    	}
	    	
	    }    
	    return realSize;
	}
	/**
	 * Releases the listener reference and clears the stored request data.
	 * @param L Reference to the Lua state.
	 */

	private void cleanGarbage(LuaState L) {
			if (fListener != -1) {
					CoronaLua.deleteRef(L, fListener);
					fListener=-1;
			}
			subFolder=null;
			isRemovable=null;
			isPublic=null;
			origenFilePath=null;
			newFileName=null;
	}
	
	
	/**
	 * This is used for dispatch an event back to Lua.
	 * @param table the key/value pairs to be shown in the event;
	 * as there is no built-in conversion from a Java Map to a Lua table,
	 * the event table is filled manually through the Lua state.
	 */
	
	private void dispatchEvent(Map<String,String> table)
	{

		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L=runtime.getLuaState();
					// Pushes a new event table with name set to EVENT_NAME.
					CoronaLua.newEvent(L, EVENT_NAME);
					int luaTableStackIndex;
					// After each pushString the event table sits just below the value; setField
					// pops the value.
					luaTableStackIndex=-2;
					for(Map.Entry<String, String> entry : table.entrySet()) {
						String key=entry.getKey();
						String val=entry.getValue();
						// Null keys or values are skipped rather than pushed.
						if ((key!=null)&&(val!=null)){
							L.pushString(val);
							L.setField(luaTableStackIndex, key);
						}
					}
					try{
							CoronaLua.dispatchEvent(L, fListener,0);
					}catch(Exception ex){
					}finally{
						// Runs even if dispatch throws, so the listener reference is released
						// after every event.
						cleanGarbage(L);
					}
				}
		});
	}
	private class copyFileToESRequestPermission implements CoronaActivity.OnRequestPermissionsResultHandler {
			LuaState extL;
			private void handleRun(LuaState L){
				// Kept so the permission callback can start the copy with the same Lua state.
				extL=L;
				PermissionsServices permissionsServices = new  PermissionsServices(CoronaEnvironment.getApplicationContext());
				PermissionState writeExternalStoragePermissionState =permissionsServices.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				switch (writeExternalStoragePermissionState)
				{
					// GRANTED and any other state not listed below start the copy at once.
					default:
						run(extL);
						break;
						
					case DENIED:
				        // If "shouldNeverAskAgain()" returns true, then do NOT call this method to show the permission dialog.
				        // This is because the user has previously checked the "Never ask again" checkbox found in the dialog.
				        // Calling this method to show the permission dialog again is a no-op and the user will never see it.
				       if (!permissionsServices.shouldNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				        {
				        // The runtime permission has NOT been granted to the application.
				        PermissionsSettings settings = new PermissionsSettings(
				        Manifest.permission.WRITE_EXTERNAL_STORAGE);
				       
				        // The result arrives in onHandleRequestPermissionsResult below.
				        permissionsServices.requestPermissions(settings, this);
				        }else{
				        	Map<String, String> map  = new HashMap<String, String>();
				        	map.put("error","User refused");
				        	map.put("errorCode","2");
				        	dispatchEvent(map);
				        }
				        break;
				     case MISSING:
				        permissionsServices.showPermissionMissingFromManifestAlert(
				        Manifest.permission.WRITE_EXTERNAL_STORAGE,"ERROR - Developer must include WRITE_EXTERNAL_STORAGE to the build.settings!");
					        // Do not request for the permission because it will be denied.
					        // This is because the permission does not exist in "AndroidManifest.xml".
					        Map<String, String> map  = new HashMap<String, String>();
							map.put("error","Not WRITE_EXTERNAL_STORAGE included at build.setting");
							map.put("errorCode","1");
							dispatchEvent(map);
					        break;
				}
			}
		    
		    
			@Override
	        public void onHandleRequestPermissionsResult(CoronaActivity activity,
	        int requestCode, String[] permissions, int[] grantResults) {
				
				
				// Unregistering and marking the settings as serviced ends this request, so this
				// handler is not called again for it.
				PermissionsSettings permissionsSettings =activity.unregisterRequestPermissionsResultHandler(this);
				if (null != permissionsSettings) {
					permissionsSettings.markAsServiced();
				}
				// The current permission state is checked again instead of reading grantResults.
				if (new  PermissionsServices(activity).getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionState.GRANTED){
					run(extL);
			    }else{
			    	Map<String, String> map  = new HashMap<String, String>();
					map.put("error","User refused");
					map.put("errorCode","2");
					dispatchEvent(map);
				}
			}
	}
}
