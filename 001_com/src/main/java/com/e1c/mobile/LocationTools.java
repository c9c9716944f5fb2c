/*
 * Bridges Android location and geofencing services to native code, which receives results through
 * the static native callbacks keyed by nativeHandle. Location updates pass through
 * LocationChangeHandler, which filters fixes by time and distance before forwarding them, and
 * ProviderStatusListener reports providers being switched on or off. Geofences are registered
 * through a GoogleApiClient that connectGoogleApiClient must connect first; they are kept in the
 * in-memory geofences list and mirrored as Base64 Java-serialized entries in the "geofences.dat"
 * preferences. Handlers that ask for background updates are counted in foregroundUsers, which
 * keeps a bound LocationForegroundService alive, and the lifecycle callbacks show or hide its
 * notification as the activity pauses and resumes.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import androidx.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as an App lifecycle listener in the constructor, so onPause2, onResume2 and
 * onDestroy2 drive the foreground notification for as long as the activity lives.
 */
class LocationTools implements App.LifecycleListener {

    // Фоновый сервис геолокации и количество его пользователей
    private LocationForegroundService foregroundService;
    /**
     * Number of live background handlers started by startProvider; the service is bound when this
     * goes from 0 to 1 and unbound when stopProvider brings it back to 0.
     */
    private int foregroundUsers;

    /**
     * Static so that the static geofence handler and LocationChangeHandler can reach it; each new
     * LocationTools instance overwrites the value.
     */
    private static long nativeHandle;

    static native void NativeOnLocationChanged(long handle, long nativeListener, Location location);
    static native void NativeOnProviderStatusChanged(long handle, String provider, boolean enabled);
    /**
     * operation is 0 for the Google API connection and 1 for every geofence add or remove call in
     * this class.
     */
    static native void NativeOnOperationFinished(long handle, boolean successful, int operation);
    static native void NativeOnGeofenceBorderCrossed(long handle, SimpleGeofence region, int enter, String base);
    private GoogleApiClient apiClient;
    /**
     * Set by addMonitoredRegion and read both by buildGeofencingRequest and by the asynchronous
     * add callback, so it must hold the region whose request is in flight.
     */
    private SimpleGeofence pendingGeofence;
    /**
     * Null until the API client connects and again after disconnectGoogleApiClient; the region
     * methods treat null as "not connected" and fail at once.
     */
    private List<SimpleGeofence> geofences;
    /**
     * Filled by removeMonitoredRegion or clearMonitoredRegions and read later inside the removal
     * callback, which sees whatever list was last assigned.
     */
    private List<SimpleGeofence> removedGeofences;
    private SharedPreferences geofencePrefs;

    private final LocationManager locationManager;
    private ProviderStatusListener providerListener;    // Слушатель изменений доступности провайдеров геолокации

    @Keep
    public LocationTools(long nativeObj){

        nativeHandle = nativeObj;
        // Assumes App.sActivity is already set when native code constructs this object.
        locationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
        App.sActivity.addLifecycleListener(this);

    }

    /**
     * Создание канала уведомлений
     */
    private void createNotificationChannel(Context context) {

        // Notification channels exist only from API 26 (O), so older versions simply skip
        // creation.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        CharSequence name = "1C Location Channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Creating a channel that already exists is harmless, which lets this run before every
        // notification build.
        NotificationChannel channel = new NotificationChannel("1c_mobile_location_channel", name, importance);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }

    private Notification buildForegroundNotification(Context context, String str) {

        // The channel must exist before a notification that names it is posted on API 26+.
        createNotificationChannel(context);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(Utils.getApplicationName(context))
                .setContentText(str);
        PushNotificationService.applyIcons(context, builder);

        // setChannelId is only available from API 26, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("1c_mobile_location_channel");
        }

        return  builder.build();

    }

    private void cancelForegroundNotification(Context context){

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same notification id that onPause2 posts with, so this removes exactly that
        // notification on pre-28 devices.
        nm.cancel( 0x70000001 );

    }

    /**
     * Keeps foregroundService pointing at the bound service; the cast to LocalBinder assumes the
     * service returns that binder type from onBind.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            LocationForegroundService.LocalBinder binderService = (LocationForegroundService.LocalBinder) binder;
            foregroundService = binderService.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            foregroundService = null;
        }
    };

    /**
     * Target of the geofence PendingIntent; it runs on a worker thread and hands each intent to
     * the static handler, so it works even when no LocationTools instance exists.
     */
    public static class GeofenceTransitionsIntentService extends IntentService {

        public GeofenceTransitionsIntentService(){
            super("GeofenceTransitionsIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            handleGeofenceEvent(this, intent);
        }
    }

    /**
     * Reads straight from preferences instead of the in-memory list, so it also works in the
     * background service when the app process was restarted; returns null for an unknown id.
     */
    @Keep
    public static SimpleGeofence getMonitoredRegion(Context context, String identifier){

        SharedPreferences sp = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
        return deserializeGeofence(sp.getString(identifier, null));

    }

    /**
     * Wraps only pendingGeofence, so one region is registered per call.
     */
    private GeofencingRequest buildGeofencingRequest() {

        ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();
        geofenceList.add(pendingGeofence.toGeofence());
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        request.addGeofences(geofenceList);

        return request.build();

    }

    //#region ProviderStatusListener

    class ProviderStatusListener implements LocationListener{

        /**
         * Taken once with enabled=false, so it includes providers that are switched off at the
         * moment and can later report them being enabled.
         */
        List<String> providerNames;

        public ProviderStatusListener(){
            providerNames = locationManager.getProviders(false);
        }

        @SuppressLint("MissingPermission")
        public void startUpdates(){
            // The one-hour and 1000 m limits keep actual fixes rare; the registration exists
            // mainly so the provider enable/disable callbacks arrive.
            for (int i = 0; i < providerNames.size(); i++)
                locationManager.requestLocationUpdates(providerNames.get(i), 60*60*1000, 1000, this);
        }

        public void stopUpdates(){
            // Removes this listener from every provider at once.
            locationManager.removeUpdates(this);
        }

        /**
         * Fixes are ignored; only provider status changes are forwarded.
         */
        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onProviderDisabled(String provider) {
            NativeOnProviderStatusChanged(nativeHandle, provider, false);
        }

        @Override
        public void onProviderEnabled(String provider) {
            NativeOnProviderStatusChanged(nativeHandle, provider, true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

    }

    //#endregion

    //#region LocationChangeHandler

    static class LocationChangeHandler implements LocationListener{

        /**
         * Native-side identity of this handler, passed back with every forwarded fix.
         */
        private final long nativeId;
        /**
         * Last forwarded fix; seeded with the provider's last known location, so the first live
         * fix is also filtered against it.
         */
        private Location lastLocation;

        /**
         * Metres that a new fix must lie from lastLocation before it is forwarded.
         */
        private float minDistance;
        /**
         * Milliseconds that must pass since lastLocation before a new fix is forwarded.
         */
        private long minTime;
        /**
         * Cleared by reset so that fixes still queued after removeUpdates are dropped.
         */
        private boolean active;

        /**
         * Read by stopProvider to decide whether this handler counted as a foreground-service
         * user.
         */
        boolean backgroundEnabled;

        @Keep
        public LocationChangeHandler(long pNativeId, boolean background){
            nativeId = pNativeId;
            backgroundEnabled = background;
        }

        public void setThresholds(float distance, long time, Location lastLocation){

            minDistance = distance;
            minTime = time;
            this.lastLocation = lastLocation;
            // Activation happens only here, so a handler forwards nothing until thresholds are
            // set.
            active = true;

        }

        /**
         * Called after updates are removed; clearing lastLocation means a later setThresholds
         * starts from fresh state.
         */
        public void reset(){
            lastLocation = null;
            active = false;
        }

        @Override
        public void onLocationChanged(Location location) {

            if (!active)
                return;

            // Because && binds tighter than ||, a fix passes when there is no previous fix, or
            // when both the time and the distance limits are met. Example: minTime 5000 ms,
            // minDistance 50 m; a fix 6 s and 30 m after the last one is dropped, one 6 s and 60 m
            // after it is forwarded.
            if (lastLocation == null
                    || (location.getTime()- lastLocation.getTime()) >= minTime
                    && location.distanceTo(lastLocation) >= minDistance) {

                // Only forwarded fixes become the new reference, so dropped fixes never reset the
                // time or distance baseline.
                lastLocation = location;
                NativeOnLocationChanged(nativeHandle, nativeId, location);

            }

        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

    }

    //#endregion

    @Keep
    public void connectGoogleApiClient(){

        // проверить наличие google play services
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.sActivity) != ConnectionResult.SUCCESS){
            // Without Google Play services no geofencing is possible, so the connect operation is
            // reported as failed at once.
            NativeOnOperationFinished(nativeHandle, false, 0);
            return;
        }

        // соединяемся с google play services
        apiClient = new GoogleApiClient.Builder(App.sActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {

                        // The list is rebuilt only after a successful connection, which is what
                        // makes the region methods usable.
                        geofences = new ArrayList<SimpleGeofence>();
                        geofencePrefs = App.sActivity.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);

                        // Every preference entry is a region keyed by its id; entries that fail to
                        // deserialize return null and are skipped rather than failing the
                        // connection.
                        for (Map.Entry<String, ?> pair : geofencePrefs.getAll().entrySet()) {
                            SimpleGeofence sg = deserializeGeofence(geofencePrefs.getString(pair.getKey(), null));
                            if (sg != null)
                                geofences.add(sg);
                        }

                        // Success for operation 0 is reported only after the stored regions are
                        // loaded.
                        NativeOnOperationFinished(nativeHandle, true, 0);

                    }

                    @Override
                    public void onConnectionSuspended(int i){}

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // Reports the connect operation as failed; geofences stays null, so later
                        // region calls fail too.
                        NativeOnOperationFinished(nativeHandle, false, 0);
                    }
                })
                .build();

        // Asynchronous; the outcome reaches native code only through the callbacks above.
        apiClient.connect();

    }

    @Keep
    public void disconnectGoogleApiClient(){
        if ((apiClient != null) && apiClient.isConnected())
            apiClient.disconnect();
        // Clearing the list puts the region methods back into their "not connected" failure path.
        geofences = null;

    }

    @Keep
    public Object[] getProviders(boolean onlyEnabled){

        List<String> providerNames = locationManager.getProviders(onlyEnabled);
        // Entries are whatever getProvider returns for each name; the array is typed as
        // LocationProvider but returned as Object[].
        LocationProvider[] result = new LocationProvider[providerNames.size()];
        for (int i = 0; i < providerNames.size(); i++)
            result[i] = locationManager.getProvider(providerNames.get(i));

        return result;

    }

    @Keep
    public boolean getProviderEnabled(String provider){
        return locationManager.isProviderEnabled(provider);
    }

    @Keep
    public boolean getEnabled(){
        // Counts location as on when either GPS or network is enabled, ignoring other providers.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint({"getLastKnownLocation", "MissingPermission"})
    @Keep
    public LocationChangeHandler startProvider(long nativePointer, String provider, double minDistance, double minTime, boolean background){

        // Подключение к фоновому сервису, если запрошена обработка фоновой геолокации в приложении.
        // Используется количество пользователей фоновой геолокации: сервис отключается, когда все пользователи
        // прекратят работу.
        if (background && App.backgroundGeolocationPermissionGranted()) {

            // Counted only when background updates were asked for and permitted; stopProvider
            // decrements only for handlers created with background set.
            foregroundUsers++;
            // A bind may still be pending, so foregroundService can be null while another bind is
            // under way; binding the same connection again does not create a second service.
            if(foregroundService == null) {

                Context c = App.sActivity.getApplicationContext();
                Intent intent = new Intent(c, LocationForegroundService.class);
                c.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            }
        }

        LocationChangeHandler listener = new LocationChangeHandler(nativePointer, background);
        // Thresholds are seconds from the caller; e.g. minTime 5 becomes 5000 ms. The last known
        // location seeds the handler so the first fix is compared against it.
        listener.setThresholds((float)minDistance, (long)minTime * 1000, locationManager.getLastKnownLocation(provider));
        // The platform is asked for at least 1000 ms between updates; minTime 0 gives a handler
        // threshold of 0 but a request interval of 1000 ms, and minTime 5 gives 5000 ms for both.
        minTime = Math.max(1000, minTime * 1000);
        // Distance is requested as 0 so every fix reaches the handler, which applies minDistance
        // itself.
        locationManager.requestLocationUpdates(provider, (long) minTime, 0, listener);

        return listener;

    }

    @Keep
    public void stopProvider(LocationChangeHandler listener){

        if (listener != null){
            locationManager.removeUpdates(listener);
            // Reset after removal so any fix already queued for delivery is dropped by the
            // inactive handler.
            listener.reset();

            // The > 0 check keeps the counter from going negative; the service is unbound only
            // when the last background user stops.
            if (listener.backgroundEnabled && foregroundUsers > 0 && --foregroundUsers == 0 && foregroundService != null) {

                Context c = App.sActivity.getApplicationContext();
                c.unbindService(serviceConnection);
                foregroundService = null;

            }
        }

    }

    @Keep
    public void startProviderStatusListener(){

        // The listener and its provider list are created once and reused on later starts.
        if (providerListener == null)
            providerListener = new ProviderStatusListener();

        providerListener.startUpdates();

    }

    @Keep
    public void stopProviderStatusListener(){
        // Expects startProviderStatusListener to have run first, since providerListener is created
        // only there.
        providerListener.stopUpdates();
    }

    @SuppressLint("MissingPermission")
    @Keep
    public Location getLastLocation(String provider){
        return locationManager.getLastKnownLocation(provider);
    }

    @Keep
    public String getMostAcurateProvider(boolean onlyEnabled){

        // Returns the name of the provider that best fits fine accuracy, limited to enabled ones
        // when onlyEnabled is set.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        return locationManager.getBestProvider(criteria, onlyEnabled);

    }

    @Keep
    public String getMostPowerSavingProvider(boolean onlyEnabled){

        // Same lookup as getMostAcurateProvider, but matching on low power use.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        return locationManager.getBestProvider(criteria, onlyEnabled);

    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public void addMonitoredRegion(String identifier, double latitude, double longitude, double radius, String geofenceData, String geofencePresentation, String geofenceBase){

        // Null means the API client is not connected, so the add operation fails at once.
        if (geofences == null){
            NativeOnOperationFinished(nativeHandle, false, 1);
            return;
        }

        pendingGeofence = new SimpleGeofence(identifier, latitude, longitude, (float) radius, geofenceData, geofencePresentation, geofenceBase);

        Intent intent = new Intent(App.sActivity, GeofenceTransitionsIntentService.class);
        // FLAG_UPDATE_CURRENT with request code 0 gives every registration the same PendingIntent;
        // it must stay mutable (stated from API 31) so the services can fill in the event.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag |= PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getService(App.sActivity, 0, intent, flag);

        // Completion is asynchronous; the in-memory list and preferences change only inside the
        // callback.
        LocationServices.GeofencingApi.addGeofences(apiClient, buildGeofencingRequest(), pendingIntent).setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(Status result) {

                if (result.isSuccess()){

                    // Stores under the region id, so re-adding the same id replaces the stored
                    // entry, while the in-memory list gains a second object.
                    geofences.add(pendingGeofence);
                    SharedPreferences.Editor prefsEditor = geofencePrefs.edit();
                    prefsEditor.putString(pendingGeofence.getGeofenceID(), serializeGeofence(pendingGeofence));
                    // commit writes synchronously, so the entry is on disk before native code is
                    // told the operation finished.
                    prefsEditor.commit();

                }else
                    pendingGeofence = null;
                // Runs after both branches, telling native code whether the region was added.
                NativeOnOperationFinished(nativeHandle, result.isSuccess(), 1);

            }

        });

    }

    @Keep
    public SimpleGeofence[] getMonitoredRegions(String geofenceBase){

        // Stays null when not connected, so callers get null rather than an empty array.
        SimpleGeofence arrayGeofences[] = null;

        List<SimpleGeofence> selectedGeofences = new ArrayList<>();
        SimpleGeofence geofence;

        if (geofences != null) {

            for (Iterator<SimpleGeofence> iter = geofences.iterator(); iter.hasNext(); ) {
                geofence = iter.next();
                if (geofence.getBase().contentEquals(geofenceBase))
                    selectedGeofences.add(geofence);
            }

            // Sorted by presentation without regard to case; the filter compares bases with
            // contentEquals, so a region with a null base would throw.
            Collections.sort(selectedGeofences, (SimpleGeofence g1, SimpleGeofence g2) -> g1.getGeofencePresentation().compareToIgnoreCase(g2.getGeofencePresentation()));
            arrayGeofences = new SimpleGeofence[selectedGeofences.size()];
            selectedGeofences.toArray(arrayGeofences);

        }

        return arrayGeofences;

    }

    @Keep
    public void removeMonitoredRegion(String[] identifiers){

        if (geofences == null){
            NativeOnOperationFinished(nativeHandle, false, 1);
            return;
        }

        // Every identifier is compared with every region; a duplicate identifier or id adds the
        // region twice to both lists.
        removedGeofences = new ArrayList<>();
        SimpleGeofence sg;
        List<String> identifiersToRemove = new ArrayList<>();
        for (String identifier : identifiers){
            for (Iterator<SimpleGeofence> iter = geofences.iterator(); iter.hasNext(); ) {
            sg = iter.next();
                if (identifier.contentEquals(sg.getGeofenceID())){
                    identifiersToRemove.add(identifier);
                    removedGeofences.add(sg);
                }
            }
        }
        // An empty id list is reported by the helper as a failed operation 1.
        removeGeofencesFromService(identifiersToRemove);

    }

    @Keep
    public void clearMonitoredRegions(String geofenceBase){

        if (geofences == null){
            NativeOnOperationFinished(nativeHandle, false, 1);
            return;
        }

        removedGeofences = new ArrayList<>();
        List<String> identifiers = new ArrayList<>();
        SimpleGeofence sg;

        for (Iterator<SimpleGeofence> iter = geofences.iterator(); iter.hasNext(); ) {
            sg = iter.next();
            // Collects every region of the given base; if none match, the helper reports failure.
            if (sg.getBase().contentEquals(geofenceBase)){
                identifiers.add(sg.getGeofenceID());
                removedGeofences.add(sg);
            }
        }
        removeGeofencesFromService(identifiers);

    }

    @Keep
    public boolean checkRegionsAddingPossibility( int toAddCount ){

        // Example: with 98 regions registered, adding 2 returns true and adding 3 returns false;
        // when not connected it always returns false.
        if (geofences != null)
            return (toAddCount <= (100 - geofences.size()));

        return false;

    }

    @SuppressLint("ApplySharedPref")
    private void removeGeofencesFromService(List<String> identifiers){

        if (identifiers.size() > 0){

            // Removal runs by id on the Google side; local state is updated only after the
            // callback reports success.
            LocationServices.GeofencingApi.removeGeofences(apiClient, identifiers).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {

                    if (result.isSuccess()){

                        SharedPreferences.Editor prefsEditor = geofencePrefs.edit();
                        int indexOfSg;
                        // removedGeofences holds the very objects from geofences, and
                        // SimpleGeofence does not override equals, so indexOf finds them by
                        // identity.
                        for (SimpleGeofence sg : removedGeofences) {
                            indexOfSg = geofences.indexOf(sg);
                            prefsEditor.remove(sg.getGeofenceID());
                            geofences.remove(indexOfSg);
                        }
                        // Synchronous commit so the preferences match the list before native code
                        // is notified.
                        prefsEditor.commit();

                    }
                    // Reports whether the service removed the regions; the empty-list case below
                    // fails at once.
                    NativeOnOperationFinished(nativeHandle, result.isSuccess(), 1);

                }
            });

        }else
            NativeOnOperationFinished(nativeHandle, false, 1);
    }

    /**
     * Сериализация геоограждения
     * @param geofence - геоограждение
     */
    private String serializeGeofence(SimpleGeofence geofence) {

        // Produces Base64 of Java serialization; on an IOException the result is null and the
        // caller stores null for that id.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        String geofenceStr = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(geofence);
            out.close();
            geofenceStr = new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return geofenceStr;

    }

    /**
     * Десериализация геоограждения
     *
     * @param src - строка Base64 с сериализованным геоограждением
     */
    public static SimpleGeofence deserializeGeofence(String src) {

        ObjectInputStream in;
        SimpleGeofence geofence = null;
        // A missing preference entry yields null without touching the streams.
        if (src == null)
            return null;
        try {
            // Any decode, stream or class failure is only printed, and the method then returns
            // null.
            byte[] data = Base64.decode(src, Base64.DEFAULT);
            in = new ObjectInputStream(new ByteArrayInputStream(data));
            geofence = (SimpleGeofence) in.readObject();
            in.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return geofence;

    }

    /**
     * Runs in GeofenceTransitionsIntentService, possibly with no activity. Each triggering region
     * is looked up in preferences; enter is 0 for ENTER or DWELL and 1 for EXIT. With a live
     * activity the event goes to native code and a notification is shown only when the app is in
     * the background; otherwise a notification is built from resources and the intent extras carry
     * the region to the app.
     */
    public static void handleGeofenceEvent(Context context, Intent intent){

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        String applicationName = Utils.getApplicationName(context);

        if (geofencingEvent != null && !geofencingEvent.hasError()) {

            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                for (Geofence geofence : triggeringGeofences) {

                    String identifier = geofence.getRequestId();
                    int enter = (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) ? 0 : 1;
                    SimpleGeofence sg = getMonitoredRegion(context, identifier);

                    if (sg != null){

                        String presentation = sg.getGeofencePresentation();
                        String geofenceBase = sg.getBase();

                        if (App.sActivity != null) {

                            String message =
                                    Utils.NativeLoadStringWithParam(
                                            (enter == 0) ? "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION" : "IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION",
                                            presentation
                                    );
                            NativeOnGeofenceBorderCrossed(nativeHandle, sg, enter, geofenceBase);
                            PushNotificationService.NativeProcessNotification( geofenceBase, message,
                                                                               applicationName, identifier,
                                                                               true, false );

                            if (!App.sActivity.isForeground) {
                                int runid = PushNotificationService.generateRunId();
                                Intent intent2 = new Intent(context, App.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    flag |= PendingIntent.FLAG_IMMUTABLE;
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, runid, intent2, flag);
                                PushNotificationService.showNotification(context, message, applicationName, "default", 0, null, pendingIntent, null, runid);
                            }

                        } else {

                            String notificationTitle;

                            if (enter == 0)
                                notificationTitle = context.getResources().getString(R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION);
                            else
                                notificationTitle = context.getResources().getString(R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION);

                            notificationTitle += " " + presentation;

                            int runid = PushNotificationService.generateRunId();
                            Intent intent2 = new Intent(context, App.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent2.putExtra("text", notificationTitle);
                            intent2.putExtra("base", geofenceBase);
                            intent2.putExtra("data", identifier);
                            intent2.putExtra("local", true);
                            intent2.putExtra("runid", runid);
                            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                flag |= PendingIntent.FLAG_IMMUTABLE;
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, runid, intent2, flag);
                            PushNotificationService.showNotification(context, notificationTitle, applicationName, "default", 0, null, pendingIntent, null, runid);
                        }
                    }
                }
            }
        }
    }


    /**
     * Класс, описывающий геоограждение
     */
    public static class SimpleGeofence implements Serializable {

        /**
         * Serializable so regions can be stored as Base64 strings in preferences; every field is
         * final, so a stored region never changes.
         */
        private final String geofenceId;
        private final double latitude;
        private final double longitude;
        private final float radius;
        private final String data;
        private final String presentation;
        private final String base;

        /**
         * Конструктор
         *
         * @param identifier           - идентификатор геоограждения.
         * @param latitude             - широта геоограждения.
         * @param longitude            - долгота геоограждения.
         * @param radius               - радиус геоограждения.
         * @param geofenceData         - данные геоограждения.
         * @param geofencePresentation - строка с представлением геоограждения.
         * @param base                 - база геоограждения.
         */
        public SimpleGeofence(String identifier, double latitude, double longitude, float radius, String geofenceData, String geofencePresentation, String base) {
            geofenceId = identifier;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.data = geofenceData;
            this.presentation = geofencePresentation;
            this.base = base;
        }

        /**
         * Получить объект геоограждения
         */
        public Geofence toGeofence() {
            // Registers a circle that never expires and watches only entry and exit, so the DWELL
            // branch in the handler is not triggered by regions built here.
            return new Geofence.Builder()
                    .setRequestId(geofenceId)
                    .setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
        }

        @Keep
        public String getGeofenceID(){
            return geofenceId;
        }

        @Keep
        public String getGeofenceData(){
            return data;
        }

        @Keep
        public String getGeofencePresentation(){
            return presentation;
        }

        public String getBase(){
            return base;
        }

        @Keep
        public double getLatitude(){
            return latitude;
        }

        @Keep
        public double getLongitude(){
            return longitude;
        }

        @Keep
        public float getRadius(){
            return radius;
        }

    }

    @Override
    public void onConfigurationChanged2() {}

    @Override
    public void onDestroy2() {

        // Надо убедиться, что ничего не забыли выключить
        if( foregroundUsers > 0 ) {

            // On API 28+ the notification belongs to the service, so it is removed by leaving the
            // foreground; older versions posted it directly and cancel it by id.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                if (foregroundService != null)
                    foregroundService.stopForeground(true);
            } else
                cancelForegroundNotification(App.sActivity);

            // Unbinds even with users left, because the activity is going away; resetting the
            // count stops a later stopProvider from unbinding again.
            if (foregroundService != null) {
                Context c = App.sActivity.getApplicationContext();
                c.unbindService(serviceConnection);
                foregroundService = null;
            }

            foregroundUsers = 0;

        }

    }

    @Override
    public void onPause2() {

        // The notification appears only when a background user exists and the service is already
        // bound.
        if (foregroundUsers > 0 && foregroundService != null) {

            String txt = Utils.NativeLoadString("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS");
            Notification nt = buildForegroundNotification(App.sActivity, txt);

            // API 28+ promotes the bound service to the foreground; older versions only post the
            // same notification through NotificationManager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                foregroundService.startForeground( 0x70000001, nt );
            else {

                NotificationManager nm = (NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify( 0x70000001, nt );

            }

        }

    }

    @Override
    public void onResume2() {

        // Если остались пользователи фоновой геолокации, то любая активизация приложения убирает уведомление foreground сервиса
        if (foregroundUsers > 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                if (foregroundService != null)
                    foregroundService.stopForeground(true);
            } else
                cancelForegroundNotification(App.sActivity);

    }

    @Override
    public void onStart2() {}

    @Override
    public void onStop2() {}

}
