/*
 * Builds the ordered list of dashboard items for the current user. It first reads the user's menu
 * modules from the readable database through ModuleTable, then creates items in a fixed sequence.
 * Some items carry a freshly made module with a set id and are always added; others bind the first
 * table module with a matching id and are added only when one is found. Item ids 1 to 5 are fixed
 * and later ids are counted up from 6. forceEnabled and enabledIds together decide which items get
 * their checksum reset, and the caller picks the thread by running the Callable.
 */
package app.modules2;

import android.content.Context;

import app.auth2.SessionManager;

import de.almelor.project.android.xworks.components.modules.cache.ModuleTable;
import de.almelor.project.android.xworks.components.modules.cache.XwModule;
import de.almelor.project.android.xworks.components.modules.dashboard.XwModuleDashboardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Keeps its inputs in final fields and builds a new list on every call, so each call returns fresh
 * item objects.
 */
public class ModuleDashboardLoader implements Callable<List<XwModuleDashboardItem>> {

    /**
     * Kontext
     */
    public final Context context;

    /**
     * Item vorangepinnt erzwingen
     */
    public final boolean forceEnabled;


    /**
     * IDs der vorangepinnten Item übergeben (sofern generiert)
     */
    public final List<Integer> enabledIds;


    /**
     * Konstruktor
     */
    public ModuleDashboardLoader(Context context, boolean forceEnabled, List<Integer> enabledIds) {
        this.forceEnabled = forceEnabled;
        this.enabledIds = enabledIds;
        this.context = context;
    }


    @Override
    public List<XwModuleDashboardItem> call() {
        // With no logged-in user the id falls back to 0, and items are still built for that id.
        // This runs before the context check, so it reads the session even when the result will be
        // empty.
        long userId = (SessionManager.getCurrentUser() ==null ? 0 : SessionManager.getCurrentUser().getId());

        // Without a context the module table can't be read, so the result is an empty list rather
        // than null.
        if (context == null) return new ArrayList<>();

        // The three flags sit in the same positions that ModuleListLoader fills with
        // includeHidden, onlyVisible and sortByOrder, so this asks for hidden modules too, not
        // limited to visible ones, in unsorted order.
        List<XwModule> mainModules = (new ModuleTable()).
                                     buildMenuModules(context,
                                                      SessionManager.getReadableDatabase(),
                                                      userId,
                                                      true,
                                                      false,
                                                      false);

        List<XwModuleDashboardItem> dashboardItems = new ArrayList<>();

        // Dashboard
        XwModuleDashboardItem dashboardItem = new XwModuleDashboardItem();
        dashboardItem.setItemId(1);
        dashboardItem.setUserId(userId);
        dashboardItem.setRank(17);
        dashboardItem.setDisplayMode(2);

        // Nachrichten
        XwModuleDashboardItem newsItem = new XwModuleDashboardItem();
        newsItem.setItemId(2);
        newsItem.setUserId(userId);
        newsItem.setRank(33);

        // This module is created here and not looked up in the table, so the news item is always
        // added, whatever the user's modules are.
        XwModule newsModule = new XwModule();
        newsModule.setModuleId(-7L);
        newsItem.bindModule(newsModule);
        if(forceEnabled)
            newsItem.resetChecksum();
        newsItem.setDisplayMode(1);
        dashboardItems.add(newsItem);

        // Cloud
        XwModuleDashboardItem emailItem = new XwModuleDashboardItem();
        emailItem.setItemId(3);
        emailItem.setUserId(userId);
        emailItem.setRank(65);
        // The flag keeps only the first table module with id 6. A later duplicate is skipped, and
        // without any match the item is built but never added.
        boolean emailBound = false;
        for (XwModule module : mainModules) {
            if(!emailBound && module.getId() == 6L) {
                emailItem.bindModule(module);
                emailBound = true;
            }
        }
        // The number looked up in enabledIds equals this item's rank, 65. Together with the next
        // line, the checksum is reset when forceEnabled is true or when enabledIds lists 65. With
        // forceEnabled false and enabledIds [49, 65], this item and the rank-49 item are reset and
        // the others are not.
        if(!forceEnabled && enabledIds != null && enabledIds.contains(65))
            emailItem.resetChecksum();
        if(forceEnabled) emailItem.resetChecksum();
        emailItem.setDisplayMode(1);
        if(emailBound) dashboardItems.add(emailItem);

        // E-Mail
        XwModuleDashboardItem appointmentsItem = new XwModuleDashboardItem();
        appointmentsItem.setItemId(4);
        appointmentsItem.setUserId(userId);
        appointmentsItem.setRank(49);
        boolean appointmentsBound = false;
        for (XwModule module : mainModules) {
            if(!appointmentsBound && module.getId() == 1L) {
                appointmentsItem.bindModule(module);
                appointmentsBound = true;
            }
        }
        if(!forceEnabled && enabledIds != null && enabledIds.contains(49))
            appointmentsItem.resetChecksum();
        if(forceEnabled) appointmentsItem.resetChecksum();
        appointmentsItem.setDisplayMode(2);
        if(appointmentsBound) dashboardItems.add(appointmentsItem);

        // Messenger
        XwModuleDashboardItem chatItem = new XwModuleDashboardItem();
        chatItem.setItemId(5);
        chatItem.setUserId(userId);
        chatItem.setRank(161);
        // Like the news item, this module is made on the spot with id 103, so the chat item is
        // always added.
        XwModule chatModule = new XwModule();
        chatModule.setModuleId(103L);
        chatItem.bindModule(chatModule);
        if(forceEnabled) chatItem.resetChecksum();

        chatItem.setDisplayMode(1);
        dashboardItems.add(chatItem);

        // Ids from 6 upward are handed out in order of creation. Two modules with id 13 get 6 and
        // 7, the brand item 8, the contacts item 9 and the tasks item 10, and any tail items start
        // at 11.
        long itemId = 6;
        for (XwModule module : mainModules) {
            if (module.getId() == 13L) {
                XwModuleDashboardItem widgetItem = new XwModuleDashboardItem();
                widgetItem.setItemId(itemId++);
                widgetItem.setUserId(userId);
                widgetItem.setRank(145);
                widgetItem.bindModule(module);
                if(forceEnabled) widgetItem.resetChecksum();
                widgetItem.setDisplayMode(1);
                dashboardItems.add(widgetItem);
            }
        }

        // Vodafone
        XwModuleDashboardItem vodafoneItem = new XwModuleDashboardItem();
        // The counter advances even when the brand check below leaves this item out, so later ids
        // don't depend on the brand.
        vodafoneItem.setItemId(itemId++);
        vodafoneItem.setUserId(userId);
        vodafoneItem.setRank(81);
        XwModule vodafoneModule = new XwModule();
        vodafoneModule.setModuleId(102L);
        vodafoneItem.bindModule(vodafoneModule);
        if(forceEnabled) vodafoneItem.resetChecksum();
        vodafoneItem.setDisplayMode(1);
        // The item is added only when the session reports this brand. Otherwise it is dropped
        // after taking its id.
        if(SessionManager.isBrand("vodafone")) dashboardItems.add(vodafoneItem);

        // Kalender
        XwModuleDashboardItem contactsItem = new XwModuleDashboardItem();
        contactsItem.setItemId(itemId++);
        contactsItem.setUserId(userId);
        contactsItem.setRank(113);
        // Same first-match rule as above, for module id 4. The item uses up an id even when it
        // isn't added.
        boolean contactsBound = false;
        for (XwModule module : mainModules) {
            if(!contactsBound && module.getId() == 4L) {
                contactsItem.bindModule(module);
                contactsBound = true;
            }
        }
        // As with the other bound items, the id searched for in enabledIds is the item's rank,
        // here 113.
        if(!forceEnabled && enabledIds != null && enabledIds.contains(113))
            contactsItem.resetChecksum();
        if(forceEnabled) contactsItem.resetChecksum();
        contactsItem.setDisplayMode(2);
        if(contactsBound) dashboardItems.add(contactsItem);

        // Aufgaben
        XwModuleDashboardItem tasksItem = new XwModuleDashboardItem();
        tasksItem.setItemId(itemId++);
        tasksItem.setUserId(userId);
        tasksItem.setRank(129);
        boolean tasksBound = false;
        for (XwModule module : mainModules) {
            if(!tasksBound && module.getId() == 15L) {
                tasksItem.bindModule(module);
                tasksBound = true;
            }
        }
        // The id checked is again the rank, 129. A reset happens when forced or when enabledIds
        // lists it.
        if(!forceEnabled && enabledIds != null && enabledIds.contains(129))
            tasksItem.resetChecksum();
        if(forceEnabled) tasksItem.resetChecksum();
        tasksItem.setDisplayMode(2);
        if(tasksBound) dashboardItems.add(tasksItem);


        // Diese am Ende gruppieren (18 und 20 vorne)
        List<XwModuleDashboardItem> tailItems = new ArrayList<>();
        // Every module with id 14, 18 or 20 gets its own item, and duplicates are not filtered
        // out. These are collected separately so they can be appended after all the fixed items.
        for (XwModule module : mainModules) {
            if(
                  (module.getId() == 14L)               ||
                  (module.getId() == 18L)               ||
                  (module.getId() == 20L)
            ) {
                XwModuleDashboardItem newItem = new XwModuleDashboardItem();
                newItem.setItemId(itemId++);
                newItem.setUserId(userId);
                newItem.setRank(97);
                newItem.bindModule(module);
                if(forceEnabled) newItem.resetChecksum();
                newItem.setDisplayMode(2);
                if(
                        (module.getId() == 20L) || (module.getId() == 18L)
                ) {
                    // Ids 18 and 20 are inserted at the front and 14 at the back. Modules met in
                    // the order 14, 18, 20 therefore end up as 20, 18, 14.
                    tailItems.add(0, newItem);
                } else {
                    tailItems.add(newItem);
                }
            }
        }
        // The list keeps its order of insertion and is not sorted by rank. Ranks 33, 65, 49, 161
        // and so on stay in build order.
        dashboardItems.addAll(tailItems);
        return dashboardItems;
    }
}
