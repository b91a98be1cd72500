// Stand-in server (portal, sign-in, notify) for the Android app's tests: processing jobs.
// A job steps scheduled -> queued -> pickedup -> processing -> complete over a few seconds,
// announces each step on the jobs channel and writes its output into the user's storage.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

final class Jobs {
    static final int MIN_PHOTOGRAMMETRY_IMAGES = 5;
    private static final long STEP_MILLIS = 700;
    private static final String[] STEPS = {"queued", "pickedup", "processing", "processing", "processing", "complete"};

    private final Store store;
    private final Notify notify;
    private final ScheduledExecutorService exec;

    Jobs(Store store, Notify notify, ScheduledExecutorService exec) {
        this.store = store;
        this.notify = notify;
        this.exec = exec;
        for (Object o : store.list("jobs")) {
            Map<String, Object> j = Json.obj(o);
            String st = Json.str(j, "status");
            if (!"complete".equals(st) && !"failed".equals(st) && !"canceled".equals(st)) {
                j.put("status", "failed");
                j.put("statusData", "The server stopped while the job was running.");
            }
        }
        store.save();
    }

    /** Checks and queues a job request; returns null when accepted, else the 400 body. */
    Object submit(String base, String login, String client, Map<String, Object> req) {
        String type = Json.str(req, "job_type");
        Map<String, Object> fv = Json.obj(req.get("file_version"));
        Map<String, Object> opt = Json.obj(req.get("options"));
        if (fv == null || Json.str(fv, "path") == null) return fieldError("file_version", "A file version with a path is required.");
        String owner = Json.str(fv, "owner") != null ? Json.str(fv, "owner") : login;
        String storage = Json.str(fv, "provider") != null ? Json.str(fv, "provider") : opt != null && Json.str(opt, "src_storage_type") != null ? Json.str(opt, "src_storage_type") : "s3";
        Store.Ref src = new Store.Ref(owner, storage, Json.str(fv, "path"));
        String operation = "generic".equals(type) && opt != null ? Json.str(opt, "operation") : type;
        if (!"export_pdf".equals(operation) && !"distill".equals(operation) && !"photogram".equals(operation) && !"measure".equals(operation)) {
            return fieldError("job_type", "Unknown job type.");
        }
        if (!store.canRead(login, src) || !store.file(src).exists()) return nonField("not_found", "The source file does not exist.");
        Store.Ref out;
        if (operation.equals("export_pdf") || operation.equals("distill")) {
            String n = src.name().toLowerCase();
            if (!store.file(src).isFile() || !(n.endsWith(".vwx") || n.endsWith(".vwxp") || n.endsWith(".vwxw"))) {
                return nonField("file_type", "Only Bririvex files can be processed.");
            }
            out = src.parent();
        } else {
            String outOwner = opt != null && Json.str(opt, "output_location_owner") != null ? Json.str(opt, "output_location_owner") : login;
            String outStorage = opt != null && Json.str(opt, "output_storage_type") != null ? Json.str(opt, "output_storage_type") : storage;
            String outPath = opt != null && Json.str(opt, "output_location") != null ? Json.str(opt, "output_location") : src.parent().path;
            out = new Store.Ref(outOwner, outStorage, outPath);
            // The measure job's output_location names the output file itself (folder/name.vwx).
            if (operation.equals("measure") && opt != null && Json.str(opt, "output_location") != null) out = out.parent();
        }
        if (!store.canWrite(login, out)) return nonField("permission", "No write permission on the output folder.");
        if (operation.equals("photogram") && images(login, src, fv, opt).size() < MIN_PHOTOGRAMMETRY_IMAGES) {
            return nonField("image_count", "At least " + MIN_PHOTOGRAMMETRY_IMAGES + " images are needed.");
        }
        if (operation.equals("measure") && measurements(src).isEmpty()) return nonField("measurement", "No measurement found.");

        long id = store.nextId("next_job_id");
        String now = Store.iso(System.currentTimeMillis());
        Map<String, Object> job = Json.map("id", id, "status", "scheduled", "sequence_number", notify.nextSequence(),
                "storage_type", storage, "job_type", type, "statusData", "Scheduled", "file_version", fv, "usedPUs", 0.0,
                "time_remaining", null, "timestamp", now, "submissionTimestamp", now, "startTimestamp", null, "endTimestamp", null,
                "last_update", now, "user", login, "vw", null, "lastUpdate", now, "user_data", null, "outputfile", null,
                "usedFUs", 0.0, "options", opt, "origin", client, "output_location_owner", out.owner.equals(login) ? null : out.owner);
        job.put("_output", out.key());
        job.put("_base", base);
        synchronized (store) {
            store.list("jobs").add(job);
        }
        store.save();
        announce(job);
        schedule(job, 0);
        return null;
    }

    private static Map<String, Object> fieldError(String field, String message) {
        return Json.map(field, Collections.singletonList(message));
    }

    private static Map<String, Object> nonField(String code, String message) {
        return Json.map("non_field_errors", Collections.singletonList(Json.map("code", code, "message", message)));
    }

    private void schedule(final Map<String, Object> job, final int step) {
        if (exec.isShutdown()) return;
        exec.schedule(new Runnable() {
            public void run() {
                advance(job, step);
            }
        }, STEP_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void advance(Map<String, Object> job, int step) {
        String status = STEPS[step];
        String now = Store.iso(System.currentTimeMillis());
        synchronized (store) {
            job.put("status", status);
            job.put("sequence_number", notify.nextSequence());
            job.put("last_update", now);
            job.put("lastUpdate", now);
            job.put("timestamp", now);
            if (status.equals("pickedup")) job.put("startTimestamp", now);
            int remaining = STEPS.length - 1 - step;
            job.put("time_remaining", status.equals("complete") ? 0L : (long) Math.ceil(remaining * STEP_MILLIS / 1000.0));
            job.put("statusData", status.equals("processing") ? "Processing " + (100 * (step - 1) / (STEPS.length - 2)) + "%" : status);
            job.put("usedPUs", 0.25 * step);
            job.put("usedFUs", 0.25 * step);
        }
        if (status.equals("complete")) {
            try {
                produce(job);
            } catch (Exception e) {
                job.put("status", "failed");
                job.put("statusData", "Failed: " + e.getMessage());
            }
            job.put("endTimestamp", Store.iso(System.currentTimeMillis()));
        }
        store.save();
        announce(job);
        if (!status.equals("complete") && step + 1 < STEPS.length) schedule(job, step + 1);
    }

    private void announce(Map<String, Object> job) {
        Map<String, Object> data = Json.map("id", job.get("id"), "status", job.get("status"), "sequence_number", job.get("sequence_number"),
                "storage_type", job.get("storage_type"), "job_type", job.get("job_type"), "statusData", job.get("statusData"),
                "file_version", job.get("file_version"), "usedPUs", job.get("usedPUs"), "time_remaining", job.get("time_remaining"),
                "timestamp", job.get("timestamp"), "submissionTimestamp", job.get("submissionTimestamp"),
                "startTimestamp", job.get("startTimestamp"), "endTimestamp", job.get("endTimestamp"), "last_update", job.get("last_update"));
        notify.publish(Json.str(job, "user"), Notify.JOBS, Json.map("event", "jobs", "data", data));
    }

    /** The job as the portal shows it (without the server's own bookkeeping keys). */
    static Map<String, Object> view(Map<String, Object> job) {
        Map<String, Object> v = new java.util.LinkedHashMap<String, Object>(job);
        v.remove("_output");
        v.remove("_base");
        return v;
    }

    List<Map<String, Object>> jobsOf(String login, int limit) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        synchronized (store) {
            for (Object o : store.list("jobs")) if (login.equals(Json.str(Json.obj(o), "user"))) out.add(view(Json.obj(o)));
        }
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = String.valueOf(b.get("submissionTimestamp")).compareTo(String.valueOf(a.get("submissionTimestamp")));
                return c != 0 ? c : Long.compare(((Number) b.get("id")).longValue(), ((Number) a.get("id")).longValue());
            }
        });
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    Map<String, Object> job(String login, long id) {
        synchronized (store) {
            for (Object o : store.list("jobs")) {
                Map<String, Object> j = Json.obj(o);
                if (login.equals(Json.str(j, "user")) && ((Number) j.get("id")).longValue() == id) return view(j);
            }
        }
        return null;
    }

    // ---- inputs and outputs ------------------------------------------------------------------

    private List<Store.Ref> images(String login, Store.Ref src, Map<String, Object> fv, Map<String, Object> opt) {
        List<Store.Ref> refs = new ArrayList<Store.Ref>();
        List<Object> versions = opt == null ? new ArrayList<Object>() : Json.list(opt.get("src_file_versions"));
        if (!versions.isEmpty()) {
            for (Object o : versions) {
                Map<String, Object> v = Json.obj(o);
                String owner = Json.str(v, "owner") != null ? Json.str(v, "owner") : src.owner;
                String storage = Json.str(v, "provider") != null ? Json.str(v, "provider") : src.storage;
                refs.add(new Store.Ref(owner, storage, String.valueOf(Json.str(v, "path"))));
            }
        } else if (store.file(src).isDirectory()) {
            String[] names = store.file(src).list();
            if (names != null) for (String n : names) refs.add(src.child(n));
        } else {
            refs.add(src);
        }
        List<Store.Ref> out = new ArrayList<Store.Ref>();
        for (Store.Ref r : refs) {
            if (Store.isImage(r.name()) && store.canRead(login, r) && store.file(r).isFile()) out.add(r);
        }
        return out;
    }

    private List<File> measurements(Store.Ref src) {
        List<File> out = new ArrayList<File>();
        File f = store.file(src);
        File[] list = f.isDirectory() ? f.listFiles() : new File[]{f};
        if (list != null) for (File x : list) if (x.isFile() && x.getName().toLowerCase().endsWith(".json")) out.add(x);
        return out;
    }

    private void produce(Map<String, Object> job) throws Exception {
        Map<String, Object> fv = Json.obj(job.get("file_version"));
        Map<String, Object> opt = Json.obj(job.get("options"));
        String login = Json.str(job, "user");
        String base = Json.str(job, "_base");
        String storage = Json.str(job, "storage_type");
        Store.Ref src = new Store.Ref(Json.str(fv, "owner") != null ? Json.str(fv, "owner") : login, storage, Json.str(fv, "path"));
        Store.Ref outDir = Store.Ref.ofKey(Json.str(job, "_output"));
        String type = Json.str(job, "job_type");
        String operation = "generic".equals(type) && opt != null ? Json.str(opt, "operation") : type;
        File source = store.file(src);
        String shortName = src.name().contains(".") ? src.name().substring(0, src.name().lastIndexOf('.')) : src.name();
        String jobName = opt == null ? null : Json.str(opt, "job_name");
        if ("export_pdf".equals(operation)) {
            List<String> lines = new ArrayList<String>();
            lines.add("Sheet export of " + src.name());
            lines.add("Source: " + src.key() + ", " + source.length() + " bytes, version " + Store.versionId(source));
            lines.add("Exported " + Store.iso(System.currentTimeMillis()) + " for " + login);
            lines.add("");
            for (String l : printableLines(Files.readAllBytes(source.toPath()))) lines.add(l);
            output(base, outDir.child(shortName + ".pdf"), pdf(lines), job);
        } else if ("distill".equals(operation)) {
            String digest = sha256(Files.readAllBytes(source.toPath()));
            String internalPath = src.storage + "/" + (src.parent().path.isEmpty() ? "" : src.parent().path + "/") + shortName;
            List<Object> results = new ArrayList<Object>();
            List<Object> related = new ArrayList<Object>();
            Store.View v = new Store.View(base, src.owner, false, null);
            for (String ext : new String[]{".vwg", ".vgx"}) {
                Store.Ref r = new Store.Ref(src.owner, "internal", internalPath + ext);
                String text = "Stand-in 3D output (" + ext + ") of " + src.key() + "\nsource sha256 " + digest + "\nsource bytes " + source.length() + "\n";
                store.write(r, text.getBytes(StandardCharsets.UTF_8));
                store.addRelated(src, r);
                Map<String, Object> asset = store.fileAsset(v, r, false);
                related.add(Store.eventAsset(r, store.file(r)));
                results.add(Json.map("thumbnail_url", null, "data", asset, "asset", Store.eventAsset(r, store.file(r))));
            }
            job.put("outputfile", internalPath + ".vwg");
            Store.Ref thumb = store.thumbnailSource(src);
            notify.fileEvent("job_completed", src, null, Json.map("thumbnail_url", thumb == null ? null : store.thumbnailUrl(base, thumb),
                    "related", related, "results", results));
        } else if ("photogram".equals(operation)) {
            List<Store.Ref> imgs = images(login, src, fv, opt);
            String name = jobName != null ? jobName : outDir.path.isEmpty() ? shortName : outDir.name();
            StringBuilder b = new StringBuilder("Stand-in photogrammetry output from " + imgs.size() + " images\n");
            for (Store.Ref r : imgs) {
                BufferedImage img = ImageIO.read(store.file(r));
                b.append(r.key()).append(' ').append(img == null ? "unreadable" : img.getWidth() + "x" + img.getHeight()).append('\n');
            }
            output(base, outDir.child(name + ".vgx"), b.toString().getBytes(StandardCharsets.UTF_8), job);
        } else {
            StringBuilder b = new StringBuilder("Stand-in measurement export\n");
            String name = jobName;
            for (File m : measurements(src)) {
                Map<String, Object> data = Json.obj(Json.parse(new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8)));
                if (name == null) name = Json.str(data, "name");
                b.append(measurementReport(data));
            }
            String location = opt == null ? null : Json.str(opt, "output_location");
            String fileName = location != null ? location.substring(location.lastIndexOf('/') + 1) : (name == null ? shortName : name) + ".vwx";
            output(base, outDir.child(fileName), b.toString().getBytes(StandardCharsets.UTF_8), job);
        }
    }

    private void output(String base, Store.Ref r, byte[] data, Map<String, Object> job) throws Exception {
        boolean folderIsNew = !store.file(r.parent()).isDirectory();
        boolean created = store.write(r, data);
        if (folderIsNew) notify.folderEvent("create", r.parent(), base);
        job.put("outputfile", r.path);
        Store.View v = new Store.View(base, r.owner, false, null);
        notify.fileEvent(created ? "create" : "new_version", r, store.fileAsset(v, r, false), null);
    }

    /** Lengths of every shape, and the area of closed ones, from a Measurement JSON. */
    static String measurementReport(Map<String, Object> m) {
        String[] unitNames = {"m", "cm", "mm", "ft", "in"};
        long units = m.get("units") instanceof Number ? ((Number) m.get("units")).longValue() : 0;
        StringBuilder b = new StringBuilder("Measurement " + Json.str(m, "name") + " (units " + (units >= 0 && units < unitNames.length ? unitNames[(int) units] : String.valueOf(units)) + ")\n");
        int k = 0;
        for (Object so : Json.list(m.get("shapes"))) {
            Map<String, Object> shape = Json.obj(so);
            double length = 0;
            double area = 0;
            List<Object> segs = Json.list(shape.get("segments"));
            double[] first = null;
            double[] last = null;
            for (Object go : segs) {
                Map<String, Object> seg = Json.obj(go);
                double[] a = point(seg.get("start"));
                double[] e = point(seg.get("end"));
                length += Math.sqrt(sq(e[0] - a[0]) + sq(e[1] - a[1]) + sq(e[2] - a[2]));
                area += a[0] * e[2] - e[0] * a[2];
                if (first == null) first = a;
                last = e;
            }
            boolean closed = first != null && Math.abs(first[0] - last[0]) + Math.abs(first[1] - last[1]) + Math.abs(first[2] - last[2]) < 1e-4;
            b.append(String.format("shape %d %s '%s': %d segments, length %.3f", ++k, Json.str(shape, "type"), Json.str(shape, "label"), segs.size(), length));
            if (closed) b.append(String.format(", floor area %.3f", Math.abs(area) / 2));
            Object h = shape.get("height");
            if (h instanceof Number && ((Number) h).doubleValue() > 0) b.append(String.format(", height %.3f", ((Number) h).doubleValue()));
            b.append('\n');
        }
        return b.toString();
    }

    private static double[] point(Object o) {
        List<Object> l = Json.list(o);
        double[] p = new double[3];
        for (int k = 0; k < 3 && k < l.size(); k++) p[k] = ((Number) l.get(k)).doubleValue();
        return p;
    }

    private static double sq(double x) { return x * x; }

    private static List<String> printableLines(byte[] data) {
        List<String> out = new ArrayList<String>();
        String text = new String(data, StandardCharsets.UTF_8);
        for (String l : text.split("\r?\n")) {
            if (out.size() >= 40) break;
            StringBuilder b = new StringBuilder();
            for (char c : l.toCharArray()) if (c >= 0x20 && c < 0x7f) b.append(c);
            if (b.length() > 0) out.add(b.length() > 90 ? b.substring(0, 90) : b.toString());
        }
        return out;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** A one-page PDF (A4, Helvetica 11 pt) with the given lines. */
    static byte[] pdf(List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 56 786 Td 14 TL\n");
        for (String l : lines) {
            content.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int k = 0; k < objects.length; k++) {
            offsets[k] = b.length();
            b.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
