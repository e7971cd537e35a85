/*
 * Decides which games can be shown and in what order, and combines archive, history and current
 * feeds into one feed for display. merge() joins feeds game by game, and mergeGame() joins their
 * draws by period, keeping the newest first. compose() chains these merges and, when the archive
 * is a demo, fills in selected games that are still missing.
 */
package cn.solrinex.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HistoryDisplay{
    // Drops disputed draws so charts only use undisputed results.
    static Feed.Game chartGame(Feed.Game source){
        // A game with no disputed draw is returned as is; otherwise a new Game copies only id and
        // name, and a disputed latest is replaced by the first undisputed history draw.
        if(source==null||source.latest==null)return source;
        boolean suspect=source.latest.verification.equals("disputed");for(Feed.Draw draw:source.history)suspect|=draw.verification.equals("disputed");
        if(!suspect)return source;Feed.Game clean=new Feed.Game();clean.id=source.id;clean.name=source.name;
        if(!source.latest.verification.equals("disputed"))clean.latest=source.latest;
        for(Feed.Draw draw:source.history){if(draw.verification.equals("disputed"))continue;
            if(clean.latest==null)clean.latest=draw;else clean.history.add(draw);}
        return clean;
    }
    /**
     * Posters are always available, and pl35 or sports if either part is; sports games need
     * matches, others a latest draw.
     */
    static boolean available(Feed feed,String id){Catalog catalog=Catalog.get(id);if(catalog==null)return false;
        if(catalog.kind.equals("poster"))return true;if(feed==null)return false;
        if(id.equals("pl35"))return available(feed,"pl3")||available(feed,"pl5");
        if(id.equals("sports"))return available(feed,"football")||available(feed,"basketball");
        Feed.Game game=feed.get(id);return game!=null&&(catalog.kind.equals("sports")?!game.matches.isEmpty():game.latest!=null);
    }
    /**
     * Walks Catalog.ALL in the direction of step, wrapping around for at most one full cycle;
     * adding the length keeps the modulo non-negative for step -1. If nothing is selectable, the
     * original index is returned.
     */
    static int nextIndex(Feed feed,int index,int step){
        int current=index;
        for(int count=0;count<Catalog.ALL.length;count++){current=(current+step+Catalog.ALL.length)%Catalog.ALL.length;
            if(selectable(feed,Catalog.ALL[current].id))return current;}
        return index;
    }
    static boolean selectable(Feed feed,String id){Catalog catalog=Catalog.get(id);return catalog!=null&&(catalog.kind.equals("sports")||available(feed,id));}
    /**
     * The status prefix is checked first, then whether the feed holds the game, then whether the
     * feed is live or demo.
     */
    static String sportsMessage(Feed feed,String id,String status){if(status!=null&&status.startsWith("正在更新"))return "正在读取赛事数据…";
        if(status!=null&&status.startsWith("更新失败"))return "赛事数据读取失败，按确定键重试";
        if(feed!=null&&(feed.get(id)!=null||id.equals("sports")&&(feed.get("football")!=null||feed.get("basketball")!=null)))return "暂无赛事数据";
        return feed!=null&&!feed.demo?"当前尚未收到赛事数据，按确定键重试":"请联网获取赛事数据，按确定键重试";}
    static boolean secondary(String id){return Arrays.asList("js7","hlj61","zj61","zj205","han41","hen225").contains(id);}
    static boolean fallback(Feed active,Feed incoming,DisplayConfig config){
        if(incoming==null)return false;
        // True when the incoming feed supplies a selected game that the active feed lacks, or when
        // the active feed is null or demo.
        for(String id:ArchiveDisplay.selection(config))if(incoming.get(id)!=null&&(active==null||active.demo||active.get(id)==null))return true;
        return false;
    }
    static Feed merge(Feed older,Feed newer){
        // A null or demo feed always gives way to the other. Games are matched by id, and a game
        // only in the newer feed is appended after the older feed's games.
        if(older==null||older.demo)return newer;if(newer==null||newer.demo)return older;
        LinkedHashMap<String,Feed.Game> result=new LinkedHashMap<>();
        for(Feed.Game game:older.games)result.put(game.id,game);
        for(Feed.Game game:newer.games)result.put(game.id,result.containsKey(game.id)?mergeGame(result.get(game.id),game):game);
        return Feed.display(false,new ArrayList<>(result.values()));
    }
    private static Feed.Game mergeGame(Feed.Game oldGame,Feed.Game newGame){
        // Authoritative history from the new game replaces the old game entirely.
        if(newGame.historyAuthoritative)return newGame;
        if(newGame.latest==null||oldGame.latest==null)return newGame;
        Map<String,Feed.Draw> periods=new LinkedHashMap<>();
        List<Feed.Draw> older=new ArrayList<>(oldGame.history);older.add(oldGame.latest);
        List<Feed.Draw> newer=new ArrayList<>(newGame.history);newer.add(newGame.latest);
        for(Feed.Draw draw:older)periods.put(draw.period,draw);
        // On a shared period the newer draw overwrites the older one.
        for(Feed.Draw draw:newer)periods.put(draw.period,draw);
        List<Feed.Draw> draws=new ArrayList<>(periods.values());Collections.sort(draws,new Comparator<Feed.Draw>(){
            public int compare(Feed.Draw a,Feed.Draw b){return key(b).compareTo(key(a));}});
        Feed.Game result=new Feed.Game();result.id=newGame.id;result.name=newGame.name;result.matches.addAll(newGame.matches);
        // After a descending sort the first draw becomes latest, and at most 500 more are kept as
        // history; matches come only from the new game.
        for(Feed.Draw draw:draws){
            if(result.latest==null)result.latest=draw;
            else if(result.history.size()<500)result.history.add(draw);
        }
        return result;
    }
    /**
     * The key is the first ten characters of time, then "/" and the period, compared as strings.
     */
    private static String key(Feed.Draw draw){return draw.time.substring(0,Math.min(10,draw.time.length()))+"/"+draw.period;}
    static Feed compose(Feed archive,Feed history,Feed current,DisplayConfig config){
        if(current==null)return ArchiveDisplay.compose(archive,history,config);
        // current is passed as the older feed, so draws from history and then archive win a shared
        // period. A demo archive is ignored by merge().
        Feed merged=merge(merge(current,history),archive);
        if(archive==null||!archive.demo)return merged;
        ArrayList<Feed.Game> games=new ArrayList<>();boolean demo=false;
        for(String id:ArchiveDisplay.selection(config)){Feed.Game game=merged==null?null:merged.get(id);
            if(game==null){game=archive.get(id);if(game!=null)demo=true;}
            if(game!=null)games.add(game);}
        // If none of the selected games is found anywhere, the archive feed is returned unchanged.
        return games.isEmpty()?archive:Feed.display(demo,games);
    }
}
