// Stand-in server (portal, sign-in, notify) for the Android app's tests: the portal REST API.
// Every answer is computed from the data folder (see Store) and the request.
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class Portal {
    private static final String LINK_META = Store.V2 + "shareable_link/:metadata/";
    private static final String LINK_VISIT = Store.V2 + "shareable_link/:visit/";
    private static final String LINK_DOWNLOAD = Store.V2 + "shareable_link/:download/";
    private static final String UPLOADS = "/uploads/";
    private static final long UPLOAD_MILLIS = 60 * 60 * 1000L;

    private final Store store;
    private final SignIn signIn;
    private final Notify notify;
    private final Jobs jobs;
    /** Upload id -> pending upload announced by an upload_url request. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<String, Object[]>();

    Portal(Store store, SignIn signIn, Notify notify, Jobs jobs) {
        this.store = store;
        this.signIn = signIn;
        this.notify = notify;
        this.jobs = jobs;
    }

    boolean handle(Http h) throws Exception {
        String p = h.rawPath;
        String m = h.method;
        // Open to anyone: settings, links (guests use them), thumbnails, presigned uploads.
        if (p.equals("/api/public/v0.5/login_settings/") && m.equals("GET")) {
            loginSettings(h);
            return true;
        }
        if (p.startsWith(LINK_META) && m.equals("GET")) {
            linkMetadata(h, Http.decodePath(Store.trim(p.substring(LINK_META.length()))));
            return true;
        }
        if (p.startsWith(LINK_VISIT) && m.equals("GET")) {
            Map<String, Object> l = store.link(Store.trim(Http.decodePath(p.substring(LINK_VISIT.length()))).split("/")[0]);
            if (l == null) {
                h.error(404, "Link not found.");
                return true;
            }
            synchronized (store) {
                l.put("visits", (l.get("visits") instanceof Number ? ((Number) l.get("visits")).longValue() : 0L) + 1);
            }
            store.save();
            h.empty(200);
            return true;
        }
        if (p.startsWith(LINK_DOWNLOAD) && m.equals("GET")) {
            linkDownload(h, p.substring(LINK_DOWNLOAD.length()));
            return true;
        }
        if (p.equals("/links/:samples/:metadata/") && m.equals("GET")) {
            for (Object o : store.list("links")) {
                Map<String, Object> l = Json.obj(o);
                if (Boolean.TRUE.equals(l.get("samples"))) {
                    h.json(200, sharedLink(h.base(), l, ""));
                    return true;
                }
            }
            h.error(404, "No sample files.");
            return true;
        }
        if (p.equals("/restapi/public/v1/link-summary/") && m.equals("POST")) {
            linkSummary(h);
            return true;
        }
        if (p.startsWith("/thumbnails/") && m.equals("GET")) {
            thumbnail(h, p.substring("/thumbnails/".length()));
            return true;
        }
        if (p.startsWith(UPLOADS) && m.equals("PUT")) {
            upload(h, p.substring(UPLOADS.length()));
            return true;
        }
        if (!p.startsWith("/api/public/") && !p.startsWith("/restapi/public/")) return false;

        Store.Uri uri = Store.parseUri(p);
        String viewer = signIn.userForToken(h.token());
        if (viewer == null && uri != null && uri.kind.equals("file/:download")) viewer = signIn.userForSession(h.cookie(SignIn.SESSION_COOKIE));
        if (viewer == null) {
            h.error(401, h.token() == null ? "Authentication credentials were not provided." : "Invalid token.");
            return true;
        }
        String base = h.base();
        if (p.equals("/api/public/v0.2/user/") && m.equals("GET")) {
            Map<String, Object> u = store.user(viewer);
            List<Object> objects = new ArrayList<Object>();
            objects.add(Json.map("login", viewer, "email", Json.str(u, "email"), "first_name", Json.str(u, "first_name"),
                    "last_name", Json.str(u, "last_name"), "is_vss", false, "groups", u == null ? new ArrayList<Object>() : u.get("groups"),
                    "nvwuid", Json.str(u, "nvwuid")));
            h.json(200, Json.map("objects", objects));
        } else if (p.equals("/api/public/v0.1/notification/") && m.equals("GET")) {
            announcements(h, viewer);
        } else if (p.startsWith("/api/public/v0.1/notification/") && p.endsWith("/:dismiss/") && m.equals("POST")) {
            dismiss(h, viewer, p.substring("/api/public/v0.1/notification/".length(), p.length() - "/:dismiss/".length()));
        } else if (p.equals("/restapi/public/v1/feedback/") && m.equals("POST")) {
            Map<String, Object> b = h.jsonBody();
            String text = Json.str(b, "feedback_text");
            if (text == null || text.trim().isEmpty()) {
                h.json(400, Json.map("feedback_text", Collections.singletonList("This field may not be blank.")));
                return true;
            }
            store.appendFeedback(Json.map("user", viewer, "date", Store.iso(System.currentTimeMillis()), "feedback_text", text,
                    "category_type", Json.str(b, "category_type")));
            h.empty(202);
        } else if (p.equals("/restapi/public/v1/jobs/") && m.equals("POST")) {
            Object error = jobs.submit(base, viewer, h.header("X-VCS-Client"), h.jsonBody());
            if (error == null) h.empty(201); else h.json(400, error);
        } else if (p.equals("/restapi/public/v1/jobs/") && m.equals("GET")) {
            int size = h.query.containsKey("page_size") ? Integer.parseInt(h.query.get("page_size")) : 20;
            h.json(200, Json.map("results", jobs.jobsOf(viewer, size)));
        } else if (p.matches("/restapi/public/v1/jobs/\\d+/") && m.equals("GET")) {
            Map<String, Object> j = jobs.job(viewer, Long.parseLong(p.split("/")[5]));
            if (j == null) h.error(404, "Not found."); else h.json(200, j);
        } else if (p.equals(Store.V2 + "storage/") && m.equals("GET")) {
            storages(h, viewer);
        } else if (p.equals(Store.V2 + "__all__/shared_asset/") && m.equals("GET")) {
            sharedAssets(h, viewer);
        } else if (p.matches("/restapi/public/v2/[^/]+/shared_with_me/") && m.equals("GET")) {
            sharedWithMe(h, viewer, p.split("/")[4]);
        } else if (uri != null) {
            resource(h, viewer, uri);
        } else {
            h.error(404, "Not found.");
        }
        return true;
    }

    private void loginSettings(Http h) throws Exception {
        String base = h.base();
        List<Object> redirects = new ArrayList<Object>();
        redirects.add(base + SignIn.LANDING);
        h.json(200, Json.map("login_server", base, "nomad_android_client_id", SignIn.CLIENT_ID,
                "oauth2_authorize_uri", SignIn.AUTHORIZE, "oauth2_token_uri", SignIn.TOKEN, "oauth2_revoke_token_uri", SignIn.REVOKE,
                "oauth2_android_nomad_redirect_uris", redirects, "notify_server", base,
                "notify_channels", Json.map("jobs", Notify.JOBS, "file", Notify.FILE, "folder", Notify.FOLDER)));
    }

    private void storages(Http h, String viewer) throws Exception {
        List<String> types = new ArrayList<String>();
        types.add("s3");
        File[] dirs = new File(store.files, viewer).listFiles();
        if (dirs != null) for (File d : dirs) if (d.isDirectory() && !types.contains(d.getName()) && !d.getName().equals("internal")) types.add(d.getName());
        List<Object> out = new ArrayList<Object>();
        for (String t : types) {
            out.add(Json.map("access_type", "full", "autoprocess_parent", null, "file_uri", Store.V2 + t + "/file/o:" + Store.esc(viewer) + "/",
                    "folder_uri", Store.folderUri(new Store.Ref(viewer, t, "")), "name", t.equals("s3") ? "Home" : t,
                    "resource_uri", Store.V2 + "storage/" + t + "/", "storage_type", t));
        }
        h.json(200, out);
    }

    // ---- resources ---------------------------------------------------------------------------

    private void resource(Http h, String viewer, Store.Uri u) throws Exception {
        Store.Ref r = u.ref;
        String base = h.base();
        String m = h.method;
        File f = store.file(r);
        if (u.kind.equals("file/:upload_url") && m.equals("GET")) {
            uploadUrl(h, viewer, u);
            return;
        }
        if (!store.canRead(viewer, r)) {
            h.error(404, "Not found.");
            return;
        }
        boolean related = "on".equals(h.query.get("related"));
        if (u.kind.equals("file/:download") && m.equals("GET")) {
            if (!f.isFile()) h.error(404, "Not found."); else h.send(200, contentType(r.name()), Files.readAllBytes(f.toPath()));
        } else if (u.kind.equals("file") && m.equals("GET")) {
            if (!f.isFile()) h.error(404, "Not found."); else h.json(200, store.fileAsset(new Store.View(base, viewer, false, null), r, related));
        } else if (u.kind.equals("folder") && m.equals("GET")) {
            if (!f.isDirectory()) h.error(404, "Not found."); else h.json(200, store.folderAsset(new Store.View(base, viewer, false, null), r, true));
        } else if (u.kind.equals("shared_with_me/folder") && m.equals("GET")) {
            if (!f.isDirectory() || r.owner.equals(viewer)) h.error(404, "Not found.");
            else h.json(200, sharedWrapper(store.folderAsset(new Store.View(base, viewer, true, null), r, true), "folder", viewer, r));
        } else if (u.kind.equals("shared_with_me/file") && m.equals("GET")) {
            if (!f.isFile() || r.owner.equals(viewer)) h.error(404, "Not found.");
            else h.json(200, sharedWrapper(store.fileAsset(new Store.View(base, viewer, true, null), r, related), "file", viewer, r));
        } else if (u.kind.equals("folder") && m.equals("PUT")) {
            createFolder(h, viewer, r);
        } else if ((u.kind.equals("file") || u.kind.equals("folder")) && m.equals("DELETE")) {
            delete(h, viewer, r);
        } else if (u.kind.equals("file") && m.equals("PATCH")) {
            patchRelated(h, viewer, r);
        } else if (u.kind.equals("shared_with_me/:mount") && m.equals("PUT")) {
            mount(h, viewer, r);
        } else {
            h.error(405, "Method not allowed.");
        }
    }

    private void createFolder(Http h, String viewer, Store.Ref r) throws Exception {
        if (r.path.isEmpty() || !Store.validName(r.name())) {
            h.json(400, Json.map("name", Collections.singletonList("Invalid folder name.")));
            return;
        }
        if (!store.canWrite(viewer, r.parent())) {
            h.error(403, "You do not have permission to perform this action.");
            return;
        }
        File f = store.file(r);
        if (f.isFile()) {
            h.json(400, Json.map("name", Collections.singletonList("A file with this name exists.")));
            return;
        }
        boolean created = f.mkdirs();
        if (created) notify.folderEvent("create", r, h.base());
        h.json(200, store.folderAsset(new Store.View(h.base(), viewer, false, null), r, true));
    }

    private void delete(Http h, String viewer, Store.Ref r) throws Exception {
        File f = store.file(r);
        if (r.path.isEmpty() || !f.exists()) {
            h.error(404, "Not found.");
            return;
        }
        if (!store.permissions(viewer, r).contains("delete") && !store.canWrite(viewer, r)) {
            h.error(403, "You do not have permission to perform this action.");
            return;
        }
        boolean folder = f.isDirectory();
        Map<String, Object> last = folder ? null : store.fileAsset(new Store.View(h.base(), r.owner, false, null), r, false);
        List<String> audience = store.audience(r);
        store.delete(r);
        synchronized (store) {
            for (String key : new String[]{"shares", "links", "mounts"}) {
                for (java.util.Iterator<Object> it = store.list(key).iterator(); it.hasNext(); ) {
                    Map<String, Object> e = Json.obj(it.next());
                    if (r.owner.equals(Json.str(e, "owner")) && r.storage.equals(Json.str(e, "storage")) && Store.covers(r.path, Json.str(e, "path"))) it.remove();
                }
            }
        }
        store.save();
        if (folder) {
            notify.folderEvent("delete", r, h.base());
        } else {
            Map<String, Object> body = Json.map("event", "delete", "timestamp", Store.iso(System.currentTimeMillis()),
                    "sequence_number", notify.nextSequence(), "asset", Json.map("owner", r.owner, "path", r.path, "storage_type", r.storage,
                            "version_id", last.get("version_id")), "data", last);
            if (!r.storage.equals("internal")) for (String login : audience) notify.publish(login, Notify.FILE, Json.map("data", body));
        }
        h.empty(204);
    }

    private void patchRelated(Http h, String viewer, Store.Ref r) throws Exception {
        if (!store.file(r).isFile()) {
            h.error(404, "Not found.");
            return;
        }
        if (!store.canWrite(viewer, r)) {
            h.error(403, "You do not have permission to perform this action.");
            return;
        }
        List<Store.Ref> rels = new ArrayList<Store.Ref>();
        for (Object o : Json.list(h.jsonBody().get("related_files"))) {
            String text = String.valueOf(o);
            Store.Uri u = Store.parseUri(text.contains("?") ? text.substring(0, text.indexOf('?')) : text);
            if (u == null || !store.canRead(viewer, u.ref) || !store.file(u.ref).isFile()) {
                h.json(400, Json.map("related_files", Collections.singletonList("Unknown file: " + o)));
                return;
            }
            rels.add(u.ref);
        }
        Store.Ref before = store.thumbnailSource(r);
        store.relate(r, rels);
        Store.Ref after = store.thumbnailSource(r);
        if (after != null && (before == null || !before.key().equals(after.key()))) {
            notify.fileEvent("new_thumbnail", r, null, Json.map("thumbnail_url", store.thumbnailUrl(h.base(), after)));
        }
        h.empty(204);
    }

    private void mount(Http h, String viewer, Store.Ref r) throws Exception {
        String action = Json.str(h.jsonBody(), "action");
        if (r.owner.equals(viewer) || !store.file(r).isDirectory() || (!"mount".equals(action) && !"unmount".equals(action))) {
            h.json(400, Json.map("action", Collections.singletonList("Only shared folders can be mounted; action is mount or unmount.")));
            return;
        }
        Map<String, Object> existing;
        synchronized (store) {
            existing = null;
            for (Object o : store.list("mounts")) {
                Map<String, Object> e = Json.obj(o);
                if (viewer.equals(Json.str(e, "user")) && r.key().equals(new Store.Ref(Json.str(e, "owner"), Json.str(e, "storage"), Json.str(e, "path")).key())) existing = e;
            }
            if ("mount".equals(action) && existing == null) {
                String name = r.name();
                int n = 2;
                while (store.file(new Store.Ref(viewer, r.storage, name)).exists() || mountNameTaken(viewer, r.storage, name)) name = r.name() + " (" + n++ + ")";
                existing = Json.map("user", viewer, "owner", r.owner, "storage", r.storage, "path", r.path, "mount_path", name);
                store.list("mounts").add(existing);
            } else if ("unmount".equals(action) && existing != null) {
                store.list("mounts").remove(existing);
            }
        }
        store.save();
        Map<String, Object> point = existing != null ? Store.mountPoint(existing)
                : Json.map("storage_type", r.storage, "prefix", r.path, "path", r.path, "mount_path", null);
        h.json(200, Json.map("is_mounted", "mount".equals(action), "mount_point", point));
    }

    private boolean mountNameTaken(String viewer, String storage, String name) {
        for (Object o : store.list("mounts")) {
            Map<String, Object> e = Json.obj(o);
            if (viewer.equals(Json.str(e, "user")) && storage.equals(Json.str(e, "storage")) && name.equalsIgnoreCase(Json.str(e, "mount_path"))) return true;
        }
        return false;
    }

    // ---- uploads -----------------------------------------------------------------------------

    private void uploadUrl(Http h, String viewer, Store.Uri u) throws Exception {
        Store.Ref r = u.ref;
        if (r.path.isEmpty() || !Store.validName(r.name()) || u.size < 0) {
            h.json(400, Json.map("name", Collections.singletonList("Invalid file name or size.")));
            return;
        }
        if (!store.canWrite(viewer, r.parent()) || store.file(r).isDirectory()) {
            h.error(403, "You do not have permission to perform this action.");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        long expires = System.currentTimeMillis() + UPLOAD_MILLIS;
        uploads.put(id, new Object[]{r, u.size, expires, h.base()});
        String type = Files.probeContentType(new File(r.name()).toPath());
        h.json(200, Json.map("url", h.base() + UPLOADS + id + "?expires=" + expires / 1000, "content_length", String.valueOf(u.size),
                "content_type", type == null ? "application/octet-stream" : type, "headers", Json.map()));
    }

    private void upload(Http h, String id) throws Exception {
        Object[] pending = uploads.get(Store.trim(id));
        if (pending == null || (Long) pending[2] < System.currentTimeMillis()) {
            h.error(403, "Unknown or expired upload URL.");
            return;
        }
        byte[] data = h.body();
        if (data.length != (Long) pending[1]) {
            h.error(400, "Expected " + pending[1] + " bytes, got " + data.length + ".");
            return;
        }
        uploads.remove(Store.trim(id));
        Store.Ref r = (Store.Ref) pending[0];
        String base = (String) pending[3];
        boolean folderIsNew = !store.file(r.parent()).isDirectory();
        boolean created = store.write(r, data);
        if (folderIsNew && !r.storage.equals("internal")) notify.folderEvent("create", r.parent(), base);
        notify.fileEvent(created ? "create" : "new_version", r, store.fileAsset(new Store.View(base, r.owner, false, null), r, false), null);
        h.empty(200);
    }

    // ---- sharing -----------------------------------------------------------------------------

    private Map<String, Object> sharedWrapper(Map<String, Object> asset, String type, String viewer, Store.Ref r) {
        Map<String, Object> u = store.user(r.owner);
        Map<String, Object> share = store.shareFor(viewer, r);
        return Json.map("asset", asset, "asset_type", type, "owner", r.owner, "owner_email", Json.str(u, "email"), "owner_name", Store.fullName(u),
                "has_joined", true, "permission", store.permissions(viewer, r), "date_created", Json.str(share, "date"),
                "resource_uri", Store.sharedWithMeUri(r, type.equals("folder")), "shared_parent_folder", null);
    }

    private void sharedWithMe(Http h, String viewer, String storage) throws Exception {
        List<Map<String, Object>> shares = new ArrayList<Map<String, Object>>();
        for (Object o : store.list("shares")) {
            Map<String, Object> s = Json.obj(o);
            if (viewer.equals(Json.str(s, "with")) && (storage.equals("__all__") || storage.equals(Json.str(s, "storage")))) shares.add(s);
        }
        Collections.sort(shares, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return String.valueOf(Json.str(b, "date")).compareTo(String.valueOf(Json.str(a, "date")));
            }
        });
        List<Object> results = new ArrayList<Object>();
        Store.View v = new Store.View(h.base(), viewer, true, null);
        for (Map<String, Object> s : shares) {
            Store.Ref r = new Store.Ref(Json.str(s, "owner"), Json.str(s, "storage"), Json.str(s, "path"));
            File f = store.file(r);
            if (f.isDirectory()) results.add(sharedWrapper(store.folderAsset(v, r, false), "folder", viewer, r));
            else if (f.isFile()) results.add(sharedWrapper(store.fileAsset(v, r, false), "file", viewer, r));
        }
        h.json(200, Json.map("count", (long) results.size(), "next", null, "previous", null, "results", results));
    }

    private void sharedAssets(Http h, String viewer) throws Exception {
        List<Store.Ref> mine = new ArrayList<Store.Ref>();
        for (String key : new String[]{"shares", "links"}) {
            for (Object o : store.list(key)) {
                Map<String, Object> e = Json.obj(o);
                Store.Ref r = new Store.Ref(Json.str(e, "owner"), Json.str(e, "storage"), Json.str(e, "path"));
                boolean seen = false;
                for (Store.Ref x : mine) seen |= x.key().equals(r.key());
                if (viewer.equals(r.owner) && !seen && store.file(r).exists()) mine.add(r);
            }
        }
        Collections.sort(mine, new Comparator<Store.Ref>() {
            public int compare(Store.Ref a, Store.Ref b) { return a.name().compareToIgnoreCase(b.name()); }
        });
        int limit = h.query.containsKey("limit") ? Integer.parseInt(h.query.get("limit")) : 20;
        int offset = h.query.containsKey("offset") ? Integer.parseInt(h.query.get("offset")) : 0;
        List<Object> results = new ArrayList<Object>();
        Store.View v = new Store.View(h.base(), viewer, false, null);
        for (int k = offset; k < mine.size() && k < offset + limit; k++) {
            Store.Ref r = mine.get(k);
            boolean folder = store.file(r).isDirectory();
            Map<String, Object> asset = folder ? store.folderAsset(v, r, false) : store.fileAsset(v, r, "on".equals(h.query.get("related")));
            results.add(Json.map("asset", asset, "asset_type", folder ? "folder" : "file", "resource_uri", asset.get("resource_uri")));
        }
        String page = h.base() + h.rawPath + "?related=on&ordering=name&limit=" + limit + "&offset=";
        h.json(200, Json.map("count", (long) mine.size(), "next", offset + limit < mine.size() ? page + (offset + limit) : null,
                "previous", offset > 0 ? page + Math.max(0, offset - limit) : null, "results", results));
    }

    // ---- shareable links ---------------------------------------------------------------------

    /** suffix is "{uuid}" or "{uuid}/folder/p:{path}/" or "{uuid}/file/p:{path}/". */
    private void linkMetadata(Http h, String suffix) throws Exception {
        String[] parts = suffix.split("/", 2);
        Map<String, Object> l = store.link(parts[0]);
        String rel = parts.length > 1 && parts[1].contains("p:") ? Store.trim(Http.decodePath(parts[1].substring(parts[1].indexOf("p:") + 2))) : "";
        if (l == null || rel.contains("..")) {
            h.error(404, "Link not found.");
            return;
        }
        Map<String, Object> out = sharedLink(h.base(), l, rel);
        if (out == null) h.error(404, "Not found."); else h.json(200, out);
    }

    private Map<String, Object> sharedLink(String base, Map<String, Object> l, String rel) {
        Store.Ref root = Store.linkRef(l);
        Store.Ref r = rel.isEmpty() ? root : new Store.Ref(root.owner, root.storage, root.path.isEmpty() ? rel : root.path + "/" + rel);
        File f = store.file(r);
        if (!f.exists()) return null;
        Store.View v = new Store.View(base, null, false, l);
        Map<String, Object> asset = f.isDirectory() ? store.folderAsset(v, r, true) : store.fileAsset(v, r, true);
        Map<String, Object> u = store.user(root.owner);
        return Json.map("owner", root.owner, "owner_email", Json.str(u, "email"), "owner_name", Store.fullName(u),
                "date_created", Json.str(l, "date_created"), "link", Store.V2 + "shareable_link/" + Json.str(l, "uuid") + "/",
                "asset_type", f.isDirectory() ? "folder" : "file", "asset", asset, "resource_uri", asset.get("resource_uri"));
    }

    private void linkDownload(Http h, String rest) throws Exception {
        String[] parts = rest.split("/", 2);
        Map<String, Object> l = store.link(Http.decodePath(parts[0]));
        String rel = parts.length > 1 && parts[1].startsWith("p:") ? Store.trim(Http.decodePath(parts[1].substring(2))) : "";
        if (l == null || rel.contains("..")) {
            h.error(404, "Not found.");
            return;
        }
        Store.Ref root = Store.linkRef(l);
        Store.Ref r = rel.isEmpty() ? root : new Store.Ref(root.owner, root.storage, root.path.isEmpty() ? rel : root.path + "/" + rel);
        File f = store.file(r);
        if (!f.isFile()) f = store.file(new Store.Ref(r.owner, "internal", r.storage + "/" + r.path));
        if (!f.isFile()) h.error(404, "Not found."); else h.send(200, contentType(r.name()), Files.readAllBytes(f.toPath()));
    }

    private void linkSummary(Http h) throws Exception {
        String url = Json.str(h.jsonBody(), "url");
        String path = url == null ? "" : java.net.URI.create(url.trim()).getRawPath();
        String[] seg = Store.trim(path == null ? "" : path).split("/");
        if (seg.length >= 2 && seg[0].equals("presentations")) {
            for (Object o : store.list("presentations")) {
                Map<String, Object> pr = Json.obj(o);
                if (seg[1].equals(Json.str(pr, "id"))) {
                    Store.Ref cover = pr.get("cover") == null ? null : Store.Ref.ofKey(Json.str(pr, "cover"));
                    h.json(200, Json.map("link_type", "presentation", "thumbnail_url", cover == null ? null : store.thumbnailUrl(h.base(), cover),
                            "title", Json.str(pr, "title")));
                    return;
                }
            }
        } else if (seg.length >= 2 && seg[0].equals("links")) {
            Map<String, Object> l = store.link(seg[1]);
            if (l != null && store.file(Store.linkRef(l)).exists()) {
                Store.Ref r = Store.linkRef(l);
                Store.Ref thumb = store.file(r).isFile() ? store.thumbnailSource(r) : null;
                h.json(200, Json.map("link_type", store.file(r).isDirectory() ? "folder" : "file",
                        "thumbnail_url", thumb == null ? null : store.thumbnailUrl(h.base(), thumb), "title", r.path.isEmpty() ? r.owner : r.name()));
                return;
            }
        }
        h.error(404, "Unknown link.");
    }

    // ---- announcements -----------------------------------------------------------------------

    private void announcements(Http h, String viewer) throws Exception {
        boolean read = "on".equals(h.query.get("read"));
        String client = h.query.get("client");
        List<Object> dismissed = Json.list(store.objectOf("dismissed").get(viewer));
        List<Object> out = new ArrayList<Object>();
        for (Object o : store.list("announcements")) {
            Map<String, Object> a = Json.obj(o);
            List<Object> clients = Json.list(a.get("clients"));
            if (client != null && !clients.isEmpty() && !clients.contains(client)) continue;
            boolean isDismissed = dismissed.contains(a.get("id"));
            if (isDismissed != read) continue;
            Map<String, Object> s = Json.obj(a.get("settings"));
            out.add(Json.map("code", a.get("code"), "id", a.get("id"), "resource_uri", "/api/public/v0.1/notification/" + a.get("id") + "/",
                    "settings", Json.map("title", Json.str(s, "title"), "description", Json.str(s, "description"), "url", Json.str(s, "url"),
                            "dismissed", Json.str(s, "dismissed")),
                    "should_be_read_handler", a.get("should_be_read_handler"), "should_send_handler", a.get("should_send_handler")));
        }
        h.json(200, Json.map("objects", out));
    }

    private void dismiss(Http h, String viewer, String id) throws Exception {
        if (!id.matches("\\d+")) {
            h.error(404, "Not found.");
            return;
        }
        Long key = Long.valueOf(id);
        boolean known = false;
        for (Object o : store.list("announcements")) known |= key.equals(Json.obj(o).get("id"));
        if (!known) {
            h.error(404, "Not found.");
            return;
        }
        synchronized (store) {
            Map<String, Object> all = store.objectOf("dismissed");
            List<Object> mine = Json.list(all.get(viewer));
            if (!mine.contains(key)) mine.add(key);
            all.put(viewer, mine);
        }
        store.save();
        h.empty(204);
    }

    // ---- thumbnails --------------------------------------------------------------------------

    /** rest is "{signature}/{storage}/o:{owner}/p:{path}". */
    private void thumbnail(Http h, String rest) throws Exception {
        String[] parts = rest.split("/", 3);
        Store.Uri u = parts.length == 3 ? Store.parseUri(Store.V2 + parts[1] + "/thumb/" + parts[2]) : null;
        if (u == null || !store.sign(u.ref).equals(parts[0]) || !store.file(u.ref).isFile()) {
            h.error(404, "Not found.");
            return;
        }
        BufferedImage img = ImageIO.read(store.file(u.ref));
        if (img == null) {
            h.error(404, "Not an image.");
            return;
        }
        double scale = Math.min(1.0, 300.0 / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int ht = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, ht, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        h.send(200, "image/png", out.toByteArray());
    }

    static String contentType(String name) {
        String t = null;
        try {
            t = Files.probeContentType(new File(name).toPath());
        } catch (Exception ignored) {
            // fall through to the generic type
        }
        return t == null ? "application/octet-stream" : t;
    }
}
