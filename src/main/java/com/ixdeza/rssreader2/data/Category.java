/*
 * Models a menu group of RSS sources, made of a category name and a set of Item entries (one per
 * source) kept sorted by title. SQLJETHelper.getMenuData fills the items, getCats builds one
 * Category per distinct name, and Feed attaches one so its JSON carries the category name and id.
 */
package com.ixdeza.rssreader2.data;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeSet;

import utils.Utils;

import web.Jsonizable;

/**
 * Objet d'affichage des flux (un rss, ou un catégorie)
 * 
 */
public class Category implements Comparable<Category>, Jsonizable {
    
    /**
     * Item représentant un flux rss dans une catégorie de menu
     */
    public static class Item implements Comparable<Item> {
        public final String id;
        public final String title;
        public final String icon;
        public final String firstletter;
        public final String url;

        /**
         * The icon path is derived from the id. firstletter is the first UTF-16 char of the title,
         * so an empty title throws StringIndexOutOfBoundsException.
         */
        public Item(String id, String title, String url) {
            this.id = id;
            this.title = title;
            this.icon = "icons/" + id;
            this.firstletter = title.substring(0, 1);
            this.url = url;
        }
        
        public String getIcon (){
            return icon;
        }
        
        public String getTitle () {
            return title;
        }
        
        public String getFirstletter () {
            return firstletter;
        }
        
        public String getId() {
            return id;
        }

        @Override
        public int compareTo(Item o) {
            return title.compareTo(o.title);
        }
    }
    
    public final String name;
    public final String firstletter;
    /**
     * A TreeSet ordered by Item.compareTo, so two items with the same title count as one and only
     * the first one added stays.
     */
    public final Collection<Item> items = new TreeSet<>() ;

    /**
     * A null name becomes "Uncategorized", the same name getMenuData uses. An empty name throws
     * when firstletter is taken.
     */
    public Category(String name) {
        if (name == null) {
            name = "Uncategorized";
        }        
        this.name = name;
        firstletter = name.substring(0, 1);
    }            
    
    public Collection<Item> getItems() {
        return items;
    }
        
    public String getFirstletter () {
        return firstletter;
    }
    
    public String getName() {
        return name;
    }

    /**
     * Base64 of the UTF-8 name bytes, so equal names always give the same id, which Feed also
     * sends as catId.
     */
    public String getId() {
        return Utils.base64encode(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int compareTo(Category o) {
        return name.compareTo(o.name);
    }

    @Override
    public Object toJsonObject() {
        final HashMap<String, String> ret = new HashMap<>();
        ret.put("id", getId());
        ret.put("name", name);
        return ret;
    }

    
    
}
