package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google+'s Person: g() is the id (the games player id), i() tells whether it has an
 * image and h() is the image (g() has a URL, f() the URL). name is its display name.
 */
public class Person {

    private final String id;
    public final String name;
    private final Image image;

    public Person(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.image = imageUrl == null ? null : new Image(imageUrl);
    }

    public String g() {
        return id;
    }

    public Image h() {
        return image;
    }

    public boolean i() {
        return image != null;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String f() {
            return url;
        }

        public boolean g() {
            return url != null && url.length() > 0;
        }
    }
}
