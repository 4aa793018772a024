package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The screens shown, by page name, with their visits, time spent and user actions. */
public class Pages {

    private final Map<String, Page> pageMap = new LinkedHashMap<String, Page>();

    public Map<String, Page> getPageMap() {
        return pageMap;
    }

    /** Counts a visit of the page and starts its clock. */
    public synchronized void pageShown(String pageName) {
        Page page = page(pageName);
        String visits = page.get("visits");
        page.put("visits", visits == null ? 1 : Long.parseLong(visits) + 1);
        page.shownAt = System.currentTimeMillis();
    }

    /** Adds the whole seconds since the page was shown to its time spent. */
    public synchronized void pageHidden(String pageName) {
        Page page = page(pageName);
        if (page.shownAt > 0) {
            String spent = page.get("time_spent");
            long seconds = (System.currentTimeMillis() - page.shownAt) / 1000;
            page.put("time_spent", spent == null ? seconds : Long.parseLong(spent) + seconds);
            page.shownAt = 0;
        }
    }

    /** Records a user action on the page, with its time. */
    public synchronized void addAction(String pageName, String action) {
        PageInteraction interaction = new PageInteraction();
        interaction.put("page_name", pageName);
        interaction.put("action", action);
        interaction.put("time", Utils.formatDate(new Date()));
        page(pageName).getInteractions().add(interaction);
    }

    Page page(String pageName) {
        Page page = pageMap.get(pageName);
        if (page == null) {
            page = new Page();
            page.put("page_name", pageName);
            pageMap.put(pageName, page);
        }
        return page;
    }
}
