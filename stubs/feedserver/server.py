#!/usr/bin/env python3
# Stands in for the app's feed server, which cannot be had: answers every
# endpoint that the tasks, NotifyService and Donate call, computed from the request over data.json,
# whose dates are days from today. Usage: python3 stubs/feedserver/server.py PORT (serves 127.0.0.1).
import json
import os
import sys
import time
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
GAMES = {g["gameId"]: g for g in DATA["games"]}
GAME_FIELDS = ("gameId", "title", "youtubeVideoId", "youtubeCredit", "youtubeChannelId", "g2aLink",
               "viewAmount", "officialLink", "steamappid")
PAGE = 20
watchlists = {}  # idtoken -> (watchlist, timestamp)


def releases():
    """Every release as the app reads it, with today's dates and creation times (unix seconds)."""
    today = date.today()
    midnight = int(time.mktime(today.timetuple()))
    out = []
    for r in DATA["releases"]:
        g = GAMES[r["gameId"]]
        rel = {k: g[k] for k in GAME_FIELDS}
        rel.update(releaseId=r["releaseId"], releaseDate=(today + timedelta(days=r["days"])).isoformat(),
                   publisherId=g["publisherId"], fakeDate=r["fakeDate"], platformConcat=r["platforms"],
                   regionId=r["regionId"], creationTimestamp=midnight + r["created"] * 86400)
        out.append(rel)
    return sorted(out, key=lambda x: (x["releaseDate"], x["releaseId"]))


def ids(text):
    """"3:7" -> {3, 7}; "0", empty or missing -> None (no restriction)."""
    found = {int(i) for i in (text or "0").split(":") if i.strip().isdigit()} - {0}
    return found or None


def filtered(q, platforms=True):
    rel = [r for r in releases() if str(r["regionId"]) == q.get("regionId", "1")]
    wanted = ids(q.get("platformIds")) if platforms else None
    if wanted:
        rel = [r for r in rel if wanted & {int(p) for p in r["platformConcat"].split(",")}]
    return rel


def upcoming(q, platforms=True):
    limit = q.get("limitdate", date.today().isoformat())
    return [r for r in filtered(q, platforms) if r["releaseDate"] >= limit]


def page(items, q):
    start = int(q.get("from", "0") or 0) * PAGE
    return items[start:start + PAGE] or None


def fetchshow(q):
    return page(upcoming(q), q)


def fetchspecific(q):
    games = ids(q.get("gameIds")) or set()
    return page([r for r in upcoming(q, False) if r["gameId"] in games], q)


def fetchsearch(q):
    words = q.get("q", "").lower().split()
    return page([r for r in upcoming(q, False) if all(w in r["title"].lower() for w in words)], q)


def fetchtop(q):
    top = sorted(DATA["games"], key=lambda g: -g["viewAmount"])
    return page([{k: g[k] for k in GAME_FIELDS} for g in top], q)


def fetchjustin(q):
    first, last = q.get("intervaldate", ""), q.get("limitdate", date.today().isoformat())
    return page([r for r in reversed(filtered(q)) if first <= r["releaseDate"] <= last], q)


def fetchannounced(q):
    return sorted(upcoming(q), key=lambda r: -r["creationTimestamp"]) or None


def fetchnotifs(q):
    games = ids(q.get("notifIds")) or set()
    return [r for r in filtered(q, False)
            if r["gameId"] in games and r["releaseDate"] == q.get("dateString")] or None


def fetchspecificshowblock(q):
    return [r for r in releases() if str(r["releaseId"]) == q.get("releaseId")] or None


def fetchgamedetails(q):
    game, rid = int(q.get("gameId", "0")), int(q.get("releaseId", "0"))
    same = [r for r in filtered(q, False) if r["gameId"] == game]
    links = {r["releaseId"]: r["buyLinks"] for r in DATA["releases"]}
    this = [r for r in same if r["releaseId"] == rid] or same  # a top-list game has no release
    buy = {}
    for r in this:
        for link in links[r["releaseId"]]:
            buy.setdefault(link["platformId"], link)
    return {"otherReleases": [{k: r[k] for k in ("releaseId", "releaseDate", "platformConcat", "fakeDate")}
                              for r in same if r["releaseId"] != rid],
            "buyLinks": list(buy.values()),
            "articles": [a for a in DATA["articles"] if a["gameId"] == game]}


def watchlist(q):
    """The newest copy wins: an empty answer when the sent list is the newest (it is then kept for
    its idtoken), else the newer stored copy. Without an idtoken nothing is kept."""
    sent = (q.get("watchlist", "0"), int(q.get("timeztamp", "1").strip() or 1))
    token = q.get("idtoken")
    if not token:
        return ""
    stored = watchlists.get(token)
    if stored is None or sent[1] >= stored[1]:
        watchlists[token] = sent
        return ""
    return [{"watchlist": stored[0], "timeztamp": stored[1]}]


def image_name(field):
    return lambda q: GAMES.get(int(q.get("gameId", "0") or 0), {}).get(field, "")


ENDPOINTS = {
    "minvers.php": lambda q: "1",  # not above the manifest's versionCode (1)
    "fetchplatforms.php": lambda q: DATA["platforms"],
    "fetchshow.php": fetchshow, "fetchspecific.php": fetchspecific, "fetchsearch.php": fetchsearch,
    "fetchtop.php": fetchtop, "fetchjustin.php": fetchjustin, "fetchannounced.php": fetchannounced,
    "fetchnotifs.php": fetchnotifs, "fetchspecificshowblock.php": fetchspecificshowblock,
    "fetchgamedetails.php": fetchgamedetails, "watchlist.php": watchlist,
    "fetchicon.php": image_name("icon"), "fetchgameart.php": image_name("art"),
    "promocode.php": lambda q: "0",  # every code is refused
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, query):
        url = urlparse(self.path)
        parts = url.path.split("/")
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        q.update({k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()})
        if len(parts) > 1 and parts[-2] in ("icon", "gameart"):
            path = os.path.join(HERE, parts[-2], os.path.basename(parts[-1]))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send(f.read(), "image/png" if path.endswith(".png") else "image/jpeg")
        elif parts[-1] in ENDPOINTS:
            result = ENDPOINTS[parts[-1]](q)
            body = result if isinstance(result, str) else json.dumps(result)
            return self.send(body.encode("utf-8"), "text/plain; charset=utf-8")
        self.send(b"", "text/plain", 404)

    def send(self, body, kind, status=200):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer("")

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        self.answer(self.rfile.read(length).decode("utf-8"))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
