/*
 * Stand-in for the device's Health Connect service: the platform's "healthconnect" system service
 * (android.health.connect.aidl.IHealthConnectService), which Robolectric does not publish. The
 * platform's own HealthConnectManager talks to it, so connect-client finds Health Connect available.
 * It keeps the records put in through HealthConnectManager.insertRecords in memory, as the device's
 * store would, and answers the calls the app's health reads make from them: records of a type in a
 * time range a page at a time, records by id, and the aggregations that statistics ask for, as one
 * total or in buckets of a duration. Any other call fails. The grants are not its part: on Android
 * 14 and later the client reads them from the app's PackageInfo.requestedPermissionsFlags.
 */
package standins;

import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.PageTokenWrapper;
import android.health.connect.RecordIdFilter;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeightRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.health.connect.datatypes.units.Mass;
import android.health.connect.internal.datatypes.InstantRecordInternal;
import android.health.connect.internal.datatypes.IntervalRecordInternal;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper;
import android.health.connect.internal.datatypes.utils.RecordMapper;
import android.os.IInterface;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public final class HealthConnectServiceStandIn implements InvocationHandler {
    private final List<RecordInternal<?>> store = new ArrayList<>();

    /** Publishes a new, empty service. Robolectric's ServiceManager.addService keeps nothing, so it goes in through Robolectric's own table. */
    public static void install() {
        Object service = Proxy.newProxyInstance(IHealthConnectService.class.getClassLoader(), new Class<?>[] {IHealthConnectService.class}, new HealthConnectServiceStandIn());
        try {
            Class.forName("org.robolectric.shadows.ShadowServiceManager").getMethod("addBinderService", String.class, Class.class, IInterface.class)
                .invoke(null, "healthconnect", IHealthConnectService.class, service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        switch (method.getName()) {
            case "insertRecords": {
                // The manager has already set the caller's package; the store gives ids and the time.
                // As on the device, a record with a client id gets an id named from it, the same each time.
                List<String> ids = new ArrayList<>();
                for (RecordInternal<?> record : ((RecordsParcel) args[1]).getRecords()) {
                    String client = record.getClientRecordId();
                    record.setUuid(client == null ? UUID.randomUUID() : UUID.nameUUIDFromBytes((record.getPackageName() + "/" + record.getRecordType() + "/" + client).getBytes()));
                    store.add(record.setLastModifiedTime(System.currentTimeMillis()));
                    ids.add(record.getUuid().toString());
                }
                ((IInsertRecordsResponseCallback) args[2]).onResult(new InsertRecordsResponseParcel(ids));
                return null;
            }
            case "readRecords":
                ((IReadRecordsResponseCallback) args[2]).onResult(read((ReadRecordsRequestParcel) args[1]));
                return null;
            case "aggregateRecords":
                ((IAggregateRecordsResponseCallback) args[2]).onResult(aggregate((AggregateDataRequestParcel) args[1]));
                return null;
            default:
                throw new UnsupportedOperationException("The Health Connect stand-in does not answer " + method.getName());
        }
    }

    /** Records by id, or of one type in the time range, a page at a time in time order. */
    private ReadRecordsResponseParcel read(ReadRecordsRequestParcel request) {
        List<RecordIdFilter> ids = request.getRecordIdFiltersParcel() == null ? null : request.getRecordIdFiltersParcel().getRecordIdFilters();
        List<RecordInternal<?>> found = new ArrayList<>();
        for (RecordInternal<?> record : store) {
            if (ids == null ? record.getRecordType() == request.getRecordType() && within(start(record), end(record), request.getStartTime(), request.getEndTime())
                : ids.stream().anyMatch(id -> record.getUuid().toString().equals(id.getId()) && RecordMapper.getInstance().getRecordType(id.getRecordType()) == record.getRecordType())) {
                found.add(record);
            }
        }
        // The platform's page token holds the order, the time of the page's first record and how
        // many records of that time earlier pages held.
        PageTokenWrapper token = PageTokenWrapper.from(request.getPageToken(), request.isAscending());
        found.sort(Comparator.comparingLong(HealthConnectServiceStandIn::start));
        if (!token.isAscending()) Collections.reverse(found);
        int from = token.isTimestampSet() ? token.offset() + (int) found.stream().filter(record -> token.isAscending() ? start(record) < token.timeMillis() : start(record) > token.timeMillis()).count() : 0;
        int to = ids == null ? Math.min(found.size(), from + request.getPageSize()) : found.size();
        long next = -1;
        if (to < found.size()) {
            long time = start(found.get(to));
            next = PageTokenWrapper.of(token.isAscending(), time, (int) found.subList(0, to).stream().filter(record -> start(record) == time).count()).encode();
        }
        return new ReadRecordsResponseParcel(new RecordsParcel(new ArrayList<>(found.subList(from, to))), next);
    }

    /** One response for the whole range, or one for each bucket of the request's duration in order. */
    private AggregateDataResponseParcel aggregate(AggregateDataRequestParcel request) {
        long end = request.getEndTime();
        long step = request.getDuration() == null ? end - request.getStartTime() : request.getDuration().toMillis();
        List<AggregateRecordsResponse<?>> buckets = new ArrayList<>();
        for (long from = request.getStartTime(); from < end; from += step) {
            Map<Integer, AggregateResult<?>> results = new HashMap<>();
            for (int id : request.getAggregateIds()) {
                AggregateResult<?> result = aggregate(AggregationTypeIdMapper.getInstance().getAggregationTypeFor(id), from, Math.min(from + step, end));
                if (result != null) results.put(id, result);
            }
            buckets.add(new AggregateRecordsResponse<>(results));
        }
        AggregateDataResponseParcel response = new AggregateDataResponseParcel(buckets);
        return request.getDuration() == null ? response : response.setDuration(request.getDuration(), request.getTimeRangeFilter());
    }

    /**
     * A sum counts the part of each interval's value that falls in the range; average, minimum and
     * maximum take the values in the range as they are. No values in the range give no result.
     */
    private AggregateResult<?> aggregate(AggregationType<?> type, long from, long to) {
        double part = 0, total = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        int count = 0;
        TreeSet<String> packages = new TreeSet<>();
        for (RecordInternal<?> record : store) {
            if (!type.getApplicableRecordTypeIds().contains(record.getRecordType())) continue;
            for (double[] row : values(record)) {
                long start = (long) row[0], end = (long) row[1];
                if (!within(start, end, from, to)) continue;
                part += end > start ? row[2] * (Math.min(end, to) - Math.max(start, from)) / (end - start) : row[2];
                total += row[2];
                min = Math.min(min, row[2]);
                max = Math.max(max, row[2]);
                count++;
                packages.add(record.getPackageName());
            }
        }
        if (count == 0) return null;
        double value;
        switch (type.getAggregateOperationType()) {
            case AggregationType.SUM: value = part; break;
            case AggregationType.AVG: value = total / count; break;
            case AggregationType.MIN: value = min; break;
            case AggregationType.MAX: value = max; break;
            default: throw new UnsupportedOperationException("The Health Connect stand-in does not aggregate " + type.getAggregateOperationType());
        }
        Class<?> kind = type.getAggregateResultClass();
        Object result = kind == Long.class ? (Object) Math.round(value) : kind == Length.class ? Length.fromMeters(value)
            : kind == Energy.class ? Energy.fromCalories(value) : kind == Mass.class ? Mass.fromGrams(value) : null;
        if (result == null) throw new UnsupportedOperationException("The Health Connect stand-in has no " + kind.getSimpleName() + " results");
        return new AggregateResult<>(result).setDataOrigins(new ArrayList<>(packages));
    }

    /** {start, end, value} rows of one record, in the platform's units; a point in time has start equal to end. */
    private static List<double[]> values(RecordInternal<?> internal) {
        Record record = internal.toExternalRecord();
        if (record instanceof HeartRateRecord heartRate) {
            return heartRate.getSamples().stream().map(sample -> new double[] {sample.getTime().toEpochMilli(), sample.getTime().toEpochMilli(), sample.getBeatsPerMinute()}).toList();
        }
        double value;
        if (record instanceof StepsRecord steps) value = steps.getCount();
        else if (record instanceof DistanceRecord distance) value = distance.getDistance().getInMeters();
        else if (record instanceof ActiveCaloriesBurnedRecord active) value = active.getEnergy().getInCalories();
        else if (record instanceof TotalCaloriesBurnedRecord energy) value = energy.getEnergy().getInCalories();
        else if (record instanceof RestingHeartRateRecord resting) value = resting.getBeatsPerMinute();
        else if (record instanceof WeightRecord weight) value = weight.getWeight().getInGrams();
        else if (record instanceof HeightRecord height) value = height.getHeight().getInMeters();
        else if (record instanceof SleepSessionRecord || record instanceof ExerciseSessionRecord) value = end(internal) - start(internal);
        else throw new UnsupportedOperationException("The Health Connect stand-in does not aggregate " + record.getClass().getSimpleName());
        return List.of(new double[] {start(internal), end(internal), value});
    }

    /** An interval overlaps the range; a point in time lies in it (the range's end excluded). */
    private static boolean within(long start, long end, long from, long to) {
        return start < to && (end > from || start >= from);
    }

    private static long start(RecordInternal<?> record) {
        return record instanceof IntervalRecordInternal<?> interval ? interval.getStartTimeInMillis() : ((InstantRecordInternal<?>) record).getTimeInMillis();
    }

    private static long end(RecordInternal<?> record) {
        return record instanceof IntervalRecordInternal<?> interval ? interval.getEndTimeInMillis() : start(record);
    }
}
