/*
 * Holds one catalogue product: the fields sent by the server together with the state the app keeps
 * locally. The product moves between components as a Parcelable. The Parcel constructor and
 * writeToParcel mirror each other field for field. Nested categories, languages, authors, images
 * and journal sections are parceled through their own CREATORs, so one product carries its whole
 * section, article and author tree. Setters exist only for version, discontinued, updateRequired
 * and the local or comparison flags; all other fields are read-only after creation.
 */
package br.fgv.fgv.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import br.fgv.fgv.activity.enumerated.ProductType;

/**
 * Catalogue item: a publication or an application. Read by Gson from the server and from the
 * local store (field names are the JSON keys). isInstalled, isIntegration, isDefaultContent,
 * isNew, lockProductForUpdate, idDownload and versionInstalledApp are local state.
 */
public class Product implements Parcelable {

    private String id;
    /**
     * Parceled with writeSerializable, which enums support; a null type is read back as null.
     */
    private ProductType type;
    /**
     * Holds a PublicationType or ApplicationType value depending on type, for example 14 for a
     * scientific journal. Those enums' getType returns null for any number they do not list.
     */
    private int subtype;
    private String name;
    private String description;
    private String version;
    private String edition;
    private String size;
    private String publisher;
    private String publicationDate;
    private String pages;
    /**
     * The list fields stay null when the JSON omits them. writeTypedList and createTypedArrayList
     * carry a null list through as null.
     */
    private List<Category> categoryList;
    private List<Language> languageList;
    private List<Author> authorList;
    private List<Image> imageList;
    private String imageUrl;
    private String color;
    private String fileUrl;
    private String storeUrl;
    private String storePackage;
    /**
     * Each section carries its articles and their authors, so parceling a product copies this
     * whole tree.
     */
    private List<JournalSection> sectionList;
    private boolean available;
    private boolean discontinued;
    private boolean updateRequired;
    private boolean isNewVersion;
    private boolean isOlderThanCloud;
    private boolean isInstalled;
    private boolean isIntegration;
    private boolean isDefaultContent;
    // null: not worked out yet
    private Boolean isNew;
    private boolean lockProductForUpdate;
    private long idDownload;
    private String versionInstalledApp;

    /**
     * Reads in exactly the order writeToParcel writes. A new field has to go in at the same
     * position in both methods, or every value after it is misread.
     */
    protected Product(Parcel in) {
        id = in.readString();
        type = (ProductType) in.readSerializable();
        subtype = in.readInt();
        name = in.readString();
        description = in.readString();
        version = in.readString();
        edition = in.readString();
        size = in.readString();
        publisher = in.readString();
        publicationDate = in.readString();
        pages = in.readString();
        categoryList = in.createTypedArrayList(Category.CREATOR);
        languageList = in.createTypedArrayList(Language.CREATOR);
        authorList = in.createTypedArrayList(Author.CREATOR);
        imageList = in.createTypedArrayList(Image.CREATOR);
        imageUrl = in.readString();
        color = in.readString();
        fileUrl = in.readString();
        storeUrl = in.readString();
        storePackage = in.readString();
        sectionList = in.createTypedArrayList(JournalSection.CREATOR);
        // Each boolean travels as one byte, and any nonzero byte means true.
        available = in.readByte() != 0;
        discontinued = in.readByte() != 0;
        updateRequired = in.readByte() != 0;
        isNewVersion = in.readByte() != 0;
        isOlderThanCloud = in.readByte() != 0;
        isInstalled = in.readByte() != 0;
        isIntegration = in.readByte() != 0;
        isDefaultContent = in.readByte() != 0;
        // readValue pairs with writeValue, which records the value's kind, so isNew keeps all
        // three states; a plain byte would turn null into false.
        isNew = (Boolean) in.readValue(Boolean.class.getClassLoader());
        lockProductForUpdate = in.readByte() != 0;
        idDownload = in.readLong();
        versionInstalledApp = in.readString();
    }

    public String getId() {
        return id;
    }

    public ProductType getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEdition() {
        return edition;
    }

    public String getSize() {
        return size;
    }

    public String getPublisher() {
        return publisher;
    }

    /**
     * @return the publication date ("yyyy-MM-dd" from the server) as "dd/MM/yyyy"; null when
     * there is none, and the text as given when it is not in that format
     */
    public String getPublicationDateFormatted() {
        // Empty text counts as no date, so it returns null instead of reaching the parser, where
        // it would throw ParseException.
        if (publicationDate == null || publicationDate.isEmpty()) {
            return null;
        }
        try {
            // Both formatters are built on each call, so no SimpleDateFormat, a class that is not
            // thread-safe, is shared. Locale.US keeps the output digits plain whatever the device
            // locale.
            SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat to = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            // For example, "2015-03-07" becomes "07/03/2015". parse needs only a matching prefix
            // and is lenient by default, so "2015-03-07T10:00" also gives "07/03/2015" and
            // "2015-13-01" rolls over to "01/01/2016".
            return to.format(from.parse(publicationDate));
        } catch (ParseException e) {
            // Text in another form, such as "March 2015", is shown unchanged instead of being
            // dropped.
            return publicationDate;
        }
    }

    public String getPages() {
        return pages;
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

    public List<Language> getLanguageList() {
        return languageList;
    }

    public List<Author> getAuthorList() {
        return authorList;
    }

    public List<Image> getImageList() {
        return imageList;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getColor() {
        return color;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getStorePackage() {
        return storePackage;
    }

    public List<JournalSection> getSectionList() {
        return sectionList;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isDiscontinued() {
        return discontinued;
    }

    public void setDiscontinued(boolean discontinued) {
        this.discontinued = discontinued;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public boolean isNewVersion() {
        return isNewVersion;
    }

    public void setIsNewVersion(boolean isNewVersion) {
        this.isNewVersion = isNewVersion;
    }

    public boolean isOlderThanCloud() {
        return isOlderThanCloud;
    }

    public void setIsOlderThanCloud(boolean isOlderThanCloud) {
        this.isOlderThanCloud = isOlderThanCloud;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public void setIsInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public boolean isIntegration() {
        return isIntegration;
    }

    public void setIsIntegration(boolean isIntegration) {
        this.isIntegration = isIntegration;
    }

    public boolean isDefaultContent() {
        return isDefaultContent;
    }

    public void setIsDefaultContent(boolean isDefaultContent) {
        this.isDefaultContent = isDefaultContent;
    }

    /**
     * Returns the boxed value, so a caller that unboxes it directly throws on null.
     */
    public Boolean isNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isLockProductForUpdate() {
        return lockProductForUpdate;
    }

    public void setLockProductForUpdate(boolean lockProductForUpdate) {
        this.lockProductForUpdate = lockProductForUpdate;
    }

    public long getIdDownload() {
        return idDownload;
    }

    public void setIdDownload(long idDownload) {
        this.idDownload = idDownload;
    }

    public String getVersionInstalledApp() {
        return versionInstalledApp;
    }

    public void setVersionInstalledApp(String versionInstalledApp) {
        this.versionInstalledApp = versionInstalledApp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // Written second to match the constructor's readSerializable.
        dest.writeSerializable(type);
        dest.writeInt(subtype);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(version);
        dest.writeString(edition);
        dest.writeString(size);
        dest.writeString(publisher);
        dest.writeString(publicationDate);
        dest.writeString(pages);
        dest.writeTypedList(categoryList);
        dest.writeTypedList(languageList);
        dest.writeTypedList(authorList);
        dest.writeTypedList(imageList);
        dest.writeString(imageUrl);
        dest.writeString(color);
        dest.writeString(fileUrl);
        dest.writeString(storeUrl);
        dest.writeString(storePackage);
        dest.writeTypedList(sectionList);
        // Written in the same order the constructor reads them back, one byte per flag.
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeByte((byte) (discontinued ? 1 : 0));
        dest.writeByte((byte) (updateRequired ? 1 : 0));
        dest.writeByte((byte) (isNewVersion ? 1 : 0));
        dest.writeByte((byte) (isOlderThanCloud ? 1 : 0));
        dest.writeByte((byte) (isInstalled ? 1 : 0));
        dest.writeByte((byte) (isIntegration ? 1 : 0));
        dest.writeByte((byte) (isDefaultContent ? 1 : 0));
        // Uses writeValue rather than a byte because isNew is a Boolean that may be null.
        dest.writeValue(isNew);
        dest.writeByte((byte) (lockProductForUpdate ? 1 : 0));
        dest.writeLong(idDownload);
        dest.writeString(versionInstalledApp);
    }

    /**
     * Lets Parcel readers and intent extras rebuild products, and newArray supports typed arrays
     * of them.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
