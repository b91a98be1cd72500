// Stand-in server (portal, sign-in, notify) for the Android app's tests: the data store.
// Files live under DATA_DIR/files/{owner}/{storage}/{path}; users, shares, links, relations,
// mounts, announcements and jobs live in DATA_DIR/state.json; feedback in DATA_DIR/feedback.jsonl.
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class Store {
    static final String V2 = "/restapi/public/v2/";
    /** The app's own file name rule (genericutils/Constants.kt), applied by the portal too. */
    private static final Pattern VALID_NAME = Pattern.compile("^[^\\\\/~#%&'*\":|<>? ]+([^\\\\/~#%&'*\":|<>?]+[^\\\\/~#%&'*\":|<>? ]+)?$");
    /** Characters the app's patchCharactersInUrl escapes; resource URIs use the same escaping. */
    private static final String ESCAPED = " =+[]()$;@{}^`!'-";
    static final List<String> ALL_PERMISSIONS = Arrays.asList("view", "download", "modify", "delete");

    final File root;
    final File files;
    private final File stateFile;
    private final byte[] secret;
    private Map<String, Object> state;

    Store(File root) throws IOException {
        this.root = root;
        this.files = new File(root, "files");
        this.stateFile = new File(root, "state.json");
        files.mkdirs();
        state = stateFile.exists()
                ? Json.obj(Json.parse(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)))
                : new LinkedHashMap<String, Object>();
        secret = new java.security.SecureRandom().generateSeed(16);
    }

    // ---- state -------------------------------------------------------------------------------

    synchronized List<Object> list(String key) {
        Object v = state.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<Object>();
            state.put(key, v);
        }
        return Json.list(v);
    }

    synchronized Map<String, Object> objectOf(String key) {
        Object v = state.get(key);
        if (!(v instanceof Map)) {
            v = new LinkedHashMap<String, Object>();
            state.put(key, v);
        }
        return Json.obj(v);
    }

    synchronized long nextId(String key) {
        Object v = state.get(key);
        long id = v instanceof Number ? ((Number) v).longValue() : 1;
        state.put(key, id + 1);
        return id;
    }

    synchronized void save() {
        try {
            File tmp = new File(root, "state.json.tmp");
            Files.write(tmp.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Map<String, Object> user(String login) {
        for (Object u : list("users")) {
            if (login != null && login.equals(Json.str(Json.obj(u), "login"))) return Json.obj(u);
        }
        return null;
    }

    synchronized void appendFeedback(Map<String, Object> entry) throws IOException {
        OutputStream out = new FileOutputStream(new File(root, "feedback.jsonl"), true);
        try {
            out.write((Json.write(entry) + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    // ---- references and files ----------------------------------------------------------------

    /** A place in someone's storage; path "" is the storage root. */
    static final class Ref {
        final String owner;
        final String storage;
        final String path;
        Ref(String owner, String storage, String path) {
            this.owner = owner;
            this.storage = storage;
            this.path = trim(path);
        }
        String key() { return owner + "/" + storage + "/" + path; }
        String name() { return path.substring(path.lastIndexOf('/') + 1); }
        Ref parent() { return new Ref(owner, storage, path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : ""); }
        Ref child(String name) { return new Ref(owner, storage, path.isEmpty() ? name : path + "/" + name); }
        static Ref ofKey(String key) {
            String[] p = key.split("/", 3);
            return new Ref(p[0], p[1], p.length > 2 ? p[2] : "");
        }
    }

    /**
     * A parsed portal resource URI: kind is the part between the storage and "o:", e.g. "file",
     * "folder", "shared_with_me/folder", "shared_with_me/:mount", "file/:download", "file/:upload_url".
     */
    static final class Uri {
        String kind;
        Ref ref;
        long size = -1;
    }

    static Uri parseUri(String rawPath) {
        if (!rawPath.startsWith(V2)) return null;
        String rest = rawPath.substring(V2.length());
        int slash = rest.indexOf('/');
        int o = rest.indexOf("/o:");
        if (slash < 0 || o < slash) return null;
        Uri u = new Uri();
        String storage = rest.substring(0, slash);
        u.kind = rest.substring(slash + 1, o);
        String after = rest.substring(o + 3);
        int end = after.indexOf('/');
        String owner = Http.decodePath(end < 0 ? after : after.substring(0, end));
        String path = "";
        if (end >= 0 && after.startsWith("p:", end + 1)) {
            path = after.substring(end + 3);
            int s = path.lastIndexOf("/s:");
            if (u.kind.endsWith(":upload_url") && s >= 0) {
                u.size = Long.parseLong(path.substring(s + 3).replace("/", ""));
                path = path.substring(0, s);
            }
            int v = path.indexOf("/v:");
            if (v >= 0) path = path.substring(0, v);
            path = Http.decodePath(trim(path));
        }
        u.ref = new Ref(owner, storage, path);
        return u;
    }

    static String trim(String p) {
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (ESCAPED.indexOf(c) >= 0) b.append('%').append(String.format("%02X", (int) c)); else b.append(c);
        }
        return b.toString();
    }

    static String fileUri(Ref r) { return V2 + r.storage + "/file/o:" + esc(r.owner) + "/p:" + esc(r.path) + "/"; }

    static String folderUri(Ref r) {
        return V2 + r.storage + "/folder/o:" + esc(r.owner) + "/" + (r.path.isEmpty() ? "" : "p:" + esc(r.path) + "/");
    }

    static String sharedWithMeUri(Ref r, boolean folder) {
        return V2 + r.storage + "/shared_with_me/" + (folder ? "folder" : "file") + "/o:" + esc(r.owner) + "/p:" + esc(r.path) + (folder ? "/" : "");
    }

    File file(Ref r) {
        File f = new File(files, r.key());
        try {
            if (!f.getCanonicalPath().startsWith(files.getCanonicalPath())) throw new IllegalArgumentException("outside data: " + r.key());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return f;
    }

    static boolean validName(String name) { return VALID_NAME.matcher(name).matches(); }

    /** Writes bytes to a file in the store, replacing it in one step. Returns true if it is new. */
    boolean write(Ref r, byte[] data) throws IOException {
        File f = file(r);
        boolean created = !f.exists();
        f.getParentFile().mkdirs();
        File tmp = new File(root, "upload-" + System.nanoTime() + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return created;
    }

    /** Deletes a file or a folder tree, with the related files of each deleted file. */
    synchronized void delete(Ref r) {
        File f = file(r);
        if (f.isDirectory()) {
            String[] names = f.list();
            if (names != null) for (String n : names) delete(r.child(n));
        } else {
            for (Ref rel : related(r)) {
                if (!rel.key().equals(r.key())) file(rel).delete();
            }
            objectOf("related").remove(r.key());
        }
        f.delete();
        save();
    }

    // ---- sharing, mounts, links --------------------------------------------------------------

    static boolean covers(String sharedPath, String path) {
        return sharedPath.isEmpty() || path.equals(sharedPath) || path.startsWith(sharedPath + "/");
    }

    /** The share of r (or of a folder above it) with the viewer, or null. */
    synchronized Map<String, Object> shareFor(String viewer, Ref r) {
        for (Object o : list("shares")) {
            Map<String, Object> s = Json.obj(o);
            if (viewer != null && viewer.equals(Json.str(s, "with")) && r.owner.equals(Json.str(s, "owner"))
                    && r.storage.equals(Json.str(s, "storage")) && covers(Json.str(s, "path"), r.path)) return s;
        }
        return null;
    }

    List<String> permissions(String viewer, Ref r) {
        if (r.owner.equals(viewer)) return ALL_PERMISSIONS;
        Map<String, Object> s = shareFor(viewer, r);
        List<String> p = new ArrayList<String>();
        if (s != null) for (Object x : Json.list(s.get("permissions"))) p.add(String.valueOf(x));
        return p;
    }

    boolean canRead(String viewer, Ref r) { return r.owner.equals(viewer) || shareFor(viewer, r) != null; }

    boolean canWrite(String viewer, Ref r) { return permissions(viewer, r).contains("modify"); }

    /** Logins that see events about r: its owner and everyone it is shared with. */
    synchronized List<String> audience(Ref r) {
        List<String> out = new ArrayList<String>();
        out.add(r.owner);
        for (Object o : list("shares")) {
            Map<String, Object> s = Json.obj(o);
            if (r.owner.equals(Json.str(s, "owner")) && r.storage.equals(Json.str(s, "storage"))
                    && covers(Json.str(s, "path"), r.path) && !out.contains(Json.str(s, "with"))) out.add(Json.str(s, "with"));
        }
        return out;
    }

    synchronized Map<String, Object> mountFor(String viewer, Ref r) {
        for (Object o : list("mounts")) {
            Map<String, Object> m = Json.obj(o);
            if (viewer != null && viewer.equals(Json.str(m, "user")) && r.owner.equals(Json.str(m, "owner"))
                    && r.storage.equals(Json.str(m, "storage")) && covers(Json.str(m, "path"), r.path)) return m;
        }
        return null;
    }

    static Map<String, Object> mountPoint(Map<String, Object> m) {
        if (m == null) return null;
        return Json.map("storage_type", m.get("storage"), "prefix", m.get("path"), "path", m.get("path"), "mount_path", m.get("mount_path"));
    }

    synchronized Map<String, Object> link(String uuid) {
        for (Object o : list("links")) if (uuid.equals(Json.str(Json.obj(o), "uuid"))) return Json.obj(o);
        return null;
    }

    synchronized Map<String, Object> linkOf(Ref r) {
        for (Object o : list("links")) {
            Map<String, Object> l = Json.obj(o);
            if (r.owner.equals(Json.str(l, "owner")) && r.storage.equals(Json.str(l, "storage")) && r.path.equals(Json.str(l, "path"))) return l;
        }
        return null;
    }

    static Ref linkRef(Map<String, Object> l) { return new Ref(Json.str(l, "owner"), Json.str(l, "storage"), Json.str(l, "path")); }

    // ---- related files -----------------------------------------------------------------------

    synchronized void relate(Ref main, List<Ref> rels) {
        List<Object> keys = new ArrayList<Object>();
        for (Ref r : rels) keys.add(r.key());
        objectOf("related").put(main.key(), keys);
        save();
    }

    synchronized void addRelated(Ref main, Ref rel) {
        List<Ref> now = related(main);
        for (Ref r : now) if (r.key().equals(rel.key())) return;
        now.add(rel);
        relate(main, now);
    }

    synchronized List<Ref> related(Ref main) {
        List<Ref> out = new ArrayList<Ref>();
        for (Object k : Json.list(objectOf("related").get(main.key()))) {
            Ref r = Ref.ofKey(String.valueOf(k));
            if (file(r).isFile()) out.add(r);
        }
        return out;
    }

    // ---- JSON views of assets ----------------------------------------------------------------

    /** How the caller reaches an asset: its own or shared URIs (viewer set), or a shareable link. */
    static final class View {
        final String base;
        final String viewer;
        final boolean sharedWithMe;
        final Map<String, Object> link;
        View(String base, String viewer, boolean sharedWithMe, Map<String, Object> link) {
            this.base = base;
            this.viewer = viewer;
            this.sharedWithMe = sharedWithMe;
            this.link = link;
        }
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String versionId(File f) { return Long.toString(f.lastModified(), 36) + "-" + Long.toString(f.length(), 36); }

    static String fileType(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toUpperCase();
    }

    static boolean isImage(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    String sign(Ref r) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(secret);
            md.update(r.key().getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            byte[] d = md.digest();
            for (int k = 0; k < 12; k++) b.append(String.format("%02x", d[k]));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String thumbnailUrl(String base, Ref r) {
        return base + "/thumbnails/" + sign(r) + "/" + r.storage + "/o:" + Http.encodePath(r.owner) + "/p:" + Http.encodePath(r.path);
    }

    /** The image that stands for a file: the file itself when it is an image, else a related image. */
    Ref thumbnailSource(Ref r) {
        if (isImage(r.name())) return r;
        for (Ref rel : related(r)) if (isImage(rel.name())) return rel;
        return null;
    }

    private String linkRel(View v, Ref r) {
        String root = Json.str(v.link, "path");
        // a related file's internal copy sits under its storage's name: "s3/Plans/a.vwg" is the link's "Plans/a.vwg"
        String path = r.storage.equals("internal") ? r.path.substring(r.path.indexOf('/') + 1) : r.path;
        return root.isEmpty() ? path : path.length() > root.length() ? path.substring(root.length() + 1) : "";
    }

    private String uriFor(View v, Ref r, boolean folder) {
        if (v.link != null) {
            String rel = linkRel(v, r);
            String base = V2 + "shareable_link/:metadata/" + Json.str(v.link, "uuid") + "/";
            return rel.isEmpty() ? base : base + (folder ? "folder" : "file") + "/p:" + esc(rel) + "/";
        }
        if (v.sharedWithMe && !r.owner.equals(v.viewer)) return sharedWithMeUri(r, folder);
        return folder ? folderUri(r) : fileUri(r);
    }

    Map<String, Object> flags(View v, Ref r, File f) {
        boolean duplicate = false;
        String[] siblings = f.getParentFile().list();
        if (siblings != null) for (String s : siblings) if (!s.equals(f.getName()) && s.equalsIgnoreCase(f.getName())) duplicate = true;
        return Json.map("is_name_valid", validName(f.getName()), "is_file_type_supported", true, "is_name_duplicate", duplicate,
                "is_supported", true, "is_mounted", v.link == null && !r.owner.equals(v.viewer) && mountFor(v.viewer, r) != null);
    }

    Map<String, Object> ownerInfo(View v, Ref r) {
        Map<String, Object> u = user(r.owner);
        return Json.map("owner", r.owner, "owner_email", Json.str(u, "email"), "owner_name", fullName(u),
                "upload_prefix", r.owner + "/" + r.storage + "/", "has_joined", true,
                "permission", v.link != null ? Arrays.asList("view", "download") : permissions(v.viewer, r),
                "date_created", Json.str(u, "date_joined"), "mount_point", v.link == null ? mountPoint(mountFor(v.viewer, r)) : null);
    }

    static String fullName(Map<String, Object> u) {
        return u == null ? null : (Json.str(u, "first_name") + " " + Json.str(u, "last_name")).trim();
    }

    synchronized Map<String, Object> sharingInfo(View v, Ref r, String assetUri) {
        List<Object> with = new ArrayList<Object>();
        String last = null;
        for (Object o : list("shares")) {
            Map<String, Object> s = Json.obj(o);
            if (r.owner.equals(Json.str(s, "owner")) && r.storage.equals(Json.str(s, "storage")) && r.path.equals(Json.str(s, "path"))) {
                Map<String, Object> u = user(Json.str(s, "with"));
                with.add(Json.map("email", Json.str(u, "email"), "permissions", s.get("permissions"), "has_joined", true,
                        "login", Json.str(s, "with"), "username", fullName(u)));
                String d = Json.str(s, "date");
                if (last == null || (d != null && d.compareTo(last) > 0)) last = d;
            }
        }
        Map<String, Object> l = linkOf(r);
        if (l != null && (last == null || Json.str(l, "date_created").compareTo(last) > 0)) last = Json.str(l, "date_created");
        String uuid = l == null ? null : Json.str(l, "uuid");
        Object visits = l == null ? 0L : l.get("visits");
        return Json.map("is_shared", !with.isEmpty() || l != null, "link", uuid == null ? null : v.base + "/links/" + uuid + "/",
                "link_uuid", uuid, "link_expires", null, "shared_with", with,
                "resource_uri", assetUri,
                "last_share_date", last, "link_visits_count", visits == null ? 0L : visits);
    }

    Map<String, Object> fileAsset(View v, Ref r, boolean withRelated) {
        File f = file(r);
        long size = f.length();
        long full = size;
        List<Object> related = new ArrayList<Object>();
        for (Ref rel : related(r)) {
            full += file(rel).length();
            if (withRelated) related.add(fileAsset(v, rel, false));
        }
        Ref thumb = thumbnailSource(r);
        String download = v.link != null
                ? V2 + "shareable_link/:download/" + Json.str(v.link, "uuid") + "/p:" + esc(linkRel(v, r))
                : V2 + r.storage + "/file/:download/o:" + esc(r.owner) + "/p:" + esc(r.path);
        Map<String, Object> a = Json.map("version_id", versionId(f), "thumbnail", thumb == null ? null : thumbnailUrl(v.base, thumb),
                "storage_type", r.storage, "size", size, "resource_uri", uriFor(v, r, false), "download_url", download,
                "exists", f.isFile(), "is_name_valid", validName(f.getName()), "last_modified", iso(f.lastModified()),
                "name", f.getName(), "prefix", r.path, "previous_versions", new ArrayList<Object>(), "related", related,
                "id", (long) (r.key().hashCode() & 0x7fffffff), "thumbnail_3d", null, "full_size", full,
                "flags", flags(v, r, f), "file_type", fileType(f.getName()), "src_id", null, "owner_info", ownerInfo(v, r));
        a.put("sharing_info", v.link == null && r.owner.equals(v.viewer) ? sharingInfo(v, r, (String) a.get("resource_uri")) : null);
        return a;
    }

    Map<String, Object> folderAsset(View v, Ref r, boolean withChildren) {
        File f = file(r);
        List<Object> fs = new ArrayList<Object>();
        List<Object> subs = new ArrayList<Object>();
        if (withChildren) {
            String[] names = f.list();
            if (names != null) {
                Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
                for (String n : names) {
                    Ref c = r.child(n);
                    if (file(c).isDirectory()) subs.add(folderAsset(v, c, false)); else fs.add(fileAsset(v, c, v.link != null));
                }
            }
            if (r.path.isEmpty() && r.owner.equals(v.viewer) && v.link == null) subs.addAll(mountedFolders(v, r.storage));
        }
        String name = r.path.isEmpty() ? r.storage : f.getName();
        Map<String, Object> a = Json.map("autoprocess_parent", null, "exists", f.isDirectory(), "files", fs,
                "is_name_valid", r.path.isEmpty() || validName(name), "name", name,
                "parent", r.path.isEmpty() || (v.link != null && linkRel(v, r).isEmpty()) ? null : uriFor(v, r.parent(), true),
                "prefix", r.path, "resource_uri", uriFor(v, r, true), "storage_type", r.storage, "subfolders", subs,
                "sharing_info", v.link == null && r.owner.equals(v.viewer) && !r.path.isEmpty() ? sharingInfo(v, r, uriFor(v, r, true)) : null,
                "flags", r.path.isEmpty() ? null : flags(v, r, f), "owner_info", ownerInfo(v, r));
        return a;
    }

    /** Shared folders the viewer mounted into the root of a storage, as that root lists them. */
    private List<Object> mountedFolders(View v, String storage) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : list("mounts")) {
            Map<String, Object> m = Json.obj(o);
            if (!v.viewer.equals(Json.str(m, "user")) || !storage.equals(Json.str(m, "storage"))) continue;
            Ref target = new Ref(Json.str(m, "owner"), storage, Json.str(m, "path"));
            if (!file(target).isDirectory() || shareFor(v.viewer, target) == null) continue;
            Map<String, Object> a = folderAsset(new View(v.base, v.viewer, false, null), target, false);
            a.put("prefix", Json.str(m, "mount_path"));
            a.put("name", Json.str(m, "mount_path"));
            out.add(a);
        }
        return out;
    }

    /** The small event form of an asset, as the notify server sends it. */
    static Map<String, Object> eventAsset(Ref r, File f) {
        return Json.map("owner", r.owner, "path", r.path, "storage_type", r.storage, "version_id", f.isFile() ? versionId(f) : null);
    }

    void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            if (names != null) for (String n : names) copyTree(new File(from, n), new File(to, n));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
