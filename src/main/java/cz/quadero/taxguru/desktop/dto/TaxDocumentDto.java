package cz.quadero.taxguru.desktop.dto;

import cz.quadero.taxguru.desktop.enums.TaxDocumentKind;
import cz.quadero.taxguru.desktop.enums.TaxDocumentSource;
import cz.quadero.taxguru.desktop.enums.TaxDocumentStatus;
import cz.quadero.taxguru.desktop.enums.TaxDocumentType;
import cz.quadero.taxguru.desktop.enums.TaxMiningStatus;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.math.BigDecimal;
import java.time.LocalDate;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class TaxDocumentDto extends AbstractDto  {
    private TaxDocumentType type;
    private TaxDocumentKind kind;
    private TaxDocumentSource source;
    private TaxMiningStatus miningStatus;
    private TaxDocumentStatus status = TaxDocumentStatus.INSERTED;

    private String description;

    private boolean isdoc = false;
    private boolean pdf = false;

    private TaxClientDto owner;

    private TaxAccountantDto processor;

    private String regNumber;
    private CoreCompanyDto supplier;

    private String customerCompanyIdNumber;
    private String supplierTaxIdNumber;
    private String supplierCompanyIdNumber;

    private CorePersonDto supplierPerson;

    private CoreCurrencyDto currency;

    private LocalDate issueDate;
    private LocalDate taxableSupplyDate;
    private LocalDate dueDate;

    private boolean vatApplicable = false;

    private BigDecimal vatBasic;
    private BigDecimal vatReduced;
    private BigDecimal vatReduced2;
    private BigDecimal vatTotal;

    private BigDecimal baseVatBasic;
    private BigDecimal baseVatReduced;
    private BigDecimal baseVatReduced2;
    private BigDecimal baseVat0;
    private BigDecimal baseTotal;
    private BigDecimal amountTotal;

    private String ownerNote;
    private String processorNote;

    private boolean duplicated = false;

    private int extractRate;
    private int extractCorrectedRate;

    private BigDecimal amountVatBasic;
    private BigDecimal amountVatReduced;
    private BigDecimal amountVatReduced2;

    private Integer importError;

    private String importNote;

    private DocumentClassification classification;
    private TaxActivityDto activity;
    private TaxCentreDto centre;
    private TaxContractDto contract;

    @java.lang.SuppressWarnings("all")
    @lombok.Generated
    protected TaxDocumentDto(final TaxDocumentDtoBuilder<?, ?> b) {
        super(b);
        this.type = b.type;
        this.kind = b.kind;
        this.source = b.source;
        this.miningStatus = b.miningStatus;
        this.status = b.status != null ? b.status : TaxDocumentStatus.INSERTED;
        this.description = b.description;
        this.isdoc = b.isdoc;
        this.pdf = b.pdf;
        this.owner = b.owner;
        this.processor = b.processor;
        this.regNumber = b.regNumber;
        this.supplier = b.supplier;
        this.customerCompanyIdNumber = b.customerCompanyIdNumber;
        this.supplierTaxIdNumber = b.supplierTaxIdNumber;
        this.supplierCompanyIdNumber = b.supplierCompanyIdNumber;
        this.supplierPerson = b.supplierPerson;
        this.currency = b.currency;
        this.issueDate = b.issueDate;
        this.taxableSupplyDate = b.taxableSupplyDate;
        this.dueDate = b.dueDate;
        this.vatApplicable = b.vatApplicable;
        this.vatBasic = b.vatBasic;
        this.vatReduced = b.vatReduced;
        this.vatReduced2 = b.vatReduced2;
        this.vatTotal = b.vatTotal;
        this.baseVatBasic = b.baseVatBasic;
        this.baseVatReduced = b.baseVatReduced;
        this.baseVatReduced2 = b.baseVatReduced2;
        this.baseVat0 = b.baseVat0;
        this.baseTotal = b.baseTotal;
        this.amountTotal = b.amountTotal;
        this.ownerNote = b.ownerNote;
        this.processorNote = b.processorNote;
        this.duplicated = b.duplicated;
        this.extractRate = b.extractRate;
        this.extractCorrectedRate = b.extractCorrectedRate;
        this.amountVatBasic = b.amountVatBasic;
        this.amountVatReduced = b.amountVatReduced;
        this.amountVatReduced2 = b.amountVatReduced2;
        this.importError = b.importError;
        this.importNote = b.importNote;
        this.classification = b.classification;
        this.activity = b.activity;
        this.centre = b.centre;
        this.contract = b.contract;
    }

    @java.lang.SuppressWarnings("all")
    @lombok.Generated
    public static TaxDocumentDtoBuilder<?, ?> builder() {
        return new TaxDocumentDtoBuilderImpl();
    }

    @java.lang.SuppressWarnings("all")
    public static abstract class TaxDocumentDtoBuilder<C extends TaxDocumentDto, B extends TaxDocumentDtoBuilder<C, B>> extends AbstractDto.AbstractDtoBuilder<C, B> {
        @java.lang.SuppressWarnings("all")
        private TaxDocumentType type;
        @java.lang.SuppressWarnings("all")
        private TaxDocumentKind kind;
        @java.lang.SuppressWarnings("all")
        private TaxDocumentSource source;
        @java.lang.SuppressWarnings("all")
        private TaxMiningStatus miningStatus;
        @java.lang.SuppressWarnings("all")
        private TaxDocumentStatus status;
        @java.lang.SuppressWarnings("all")
        private String description;
        @java.lang.SuppressWarnings("all")
        private boolean isdoc;
        @java.lang.SuppressWarnings("all")
        private boolean pdf;
        @java.lang.SuppressWarnings("all")
        private TaxClientDto owner;
        @java.lang.SuppressWarnings("all")
        private TaxAccountantDto processor;
        @java.lang.SuppressWarnings("all")
        private String regNumber;
        @java.lang.SuppressWarnings("all")
        private CoreCompanyDto supplier;
        @java.lang.SuppressWarnings("all")
        private String customerCompanyIdNumber;
        @java.lang.SuppressWarnings("all")
        private String supplierTaxIdNumber;
        @java.lang.SuppressWarnings("all")
        private String supplierCompanyIdNumber;
        @java.lang.SuppressWarnings("all")
        private CorePersonDto supplierPerson;
        @java.lang.SuppressWarnings("all")
        private CoreCurrencyDto currency;
        @java.lang.SuppressWarnings("all")
        private LocalDate issueDate;
        @java.lang.SuppressWarnings("all")
        private LocalDate taxableSupplyDate;
        @java.lang.SuppressWarnings("all")
        private LocalDate dueDate;
        @java.lang.SuppressWarnings("all")
        private boolean vatApplicable;
        @java.lang.SuppressWarnings("all")
        private BigDecimal vatBasic;
        @java.lang.SuppressWarnings("all")
        private BigDecimal vatReduced;
        @java.lang.SuppressWarnings("all")
        private BigDecimal vatReduced2;
        @java.lang.SuppressWarnings("all")
        private BigDecimal vatTotal;
        @java.lang.SuppressWarnings("all")
        private BigDecimal baseVatBasic;
        @java.lang.SuppressWarnings("all")
        private BigDecimal baseVatReduced;
        @java.lang.SuppressWarnings("all")
        private BigDecimal baseVatReduced2;
        @java.lang.SuppressWarnings("all")
        private BigDecimal baseVat0;
        @java.lang.SuppressWarnings("all")
        private BigDecimal baseTotal;
        @java.lang.SuppressWarnings("all")
        private BigDecimal amountTotal;
        @java.lang.SuppressWarnings("all")
        private String ownerNote;
        @java.lang.SuppressWarnings("all")
        private String processorNote;
        @java.lang.SuppressWarnings("all")
        private boolean duplicated;
        @java.lang.SuppressWarnings("all")
        private int extractRate;
        @java.lang.SuppressWarnings("all")
        private int extractCorrectedRate;
        @java.lang.SuppressWarnings("all")
        private BigDecimal amountVatBasic;
        @java.lang.SuppressWarnings("all")
        private BigDecimal amountVatReduced;
        @java.lang.SuppressWarnings("all")
        private BigDecimal amountVatReduced2;
        @java.lang.SuppressWarnings("all")
        private Integer importError;
        @java.lang.SuppressWarnings("all")
        private String importNote;
        @java.lang.SuppressWarnings("all")
        private DocumentClassification classification;
        @java.lang.SuppressWarnings("all")
        private TaxActivityDto activity;
        @java.lang.SuppressWarnings("all")
        private TaxCentreDto centre;
        @java.lang.SuppressWarnings("all")
        private TaxContractDto contract;

        @java.lang.SuppressWarnings("all")
        public B type(final TaxDocumentType type) {
            this.type = type;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B kind(final TaxDocumentKind kind) {
            this.kind = kind;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B source(final TaxDocumentSource source) {
            this.source = source;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B miningStatus(final TaxMiningStatus miningStatus) {
            this.miningStatus = miningStatus;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B status(final TaxDocumentStatus status) {
            this.status = status;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B description(final String description) {
            this.description = description;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B isdoc(final boolean isdoc) {
            this.isdoc = isdoc;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B pdf(final boolean pdf) {
            this.pdf = pdf;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B owner(final TaxClientDto owner) {
            this.owner = owner;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B processor(final TaxAccountantDto processor) {
            this.processor = processor;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B regNumber(final String regNumber) {
            this.regNumber = regNumber;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B supplier(final CoreCompanyDto supplier) {
            this.supplier = supplier;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B customerCompanyIdNumber(final String customerCompanyIdNumber) {
            this.customerCompanyIdNumber = customerCompanyIdNumber;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B supplierTaxIdNumber(final String supplierTaxIdNumber) {
            this.supplierTaxIdNumber = supplierTaxIdNumber;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B supplierCompanyIdNumber(final String supplierCompanyIdNumber) {
            this.supplierCompanyIdNumber = supplierCompanyIdNumber;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B supplierPerson(final CorePersonDto supplierPerson) {
            this.supplierPerson = supplierPerson;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B currency(final CoreCurrencyDto currency) {
            this.currency = currency;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B issueDate(final LocalDate issueDate) {
            this.issueDate = issueDate;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B taxableSupplyDate(final LocalDate taxableSupplyDate) {
            this.taxableSupplyDate = taxableSupplyDate;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B dueDate(final LocalDate dueDate) {
            this.dueDate = dueDate;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B vatApplicable(final boolean vatApplicable) {
            this.vatApplicable = vatApplicable;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B vatBasic(final BigDecimal vatBasic) {
            this.vatBasic = vatBasic;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B vatReduced(final BigDecimal vatReduced) {
            this.vatReduced = vatReduced;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B vatReduced2(final BigDecimal vatReduced2) {
            this.vatReduced2 = vatReduced2;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B vatTotal(final BigDecimal vatTotal) {
            this.vatTotal = vatTotal;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B baseVatBasic(final BigDecimal baseVatBasic) {
            this.baseVatBasic = baseVatBasic;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B baseVatReduced(final BigDecimal baseVatReduced) {
            this.baseVatReduced = baseVatReduced;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B baseVatReduced2(final BigDecimal baseVatReduced2) {
            this.baseVatReduced2 = baseVatReduced2;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B baseVat0(final BigDecimal baseVat0) {
            this.baseVat0 = baseVat0;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B baseTotal(final BigDecimal baseTotal) {
            this.baseTotal = baseTotal;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B amountTotal(final BigDecimal amountTotal) {
            this.amountTotal = amountTotal;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B ownerNote(final String ownerNote) {
            this.ownerNote = ownerNote;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B processorNote(final String processorNote) {
            this.processorNote = processorNote;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B duplicated(final boolean duplicated) {
            this.duplicated = duplicated;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B extractRate(final int extractRate) {
            this.extractRate = extractRate;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B extractCorrectedRate(final int extractCorrectedRate) {
            this.extractCorrectedRate = extractCorrectedRate;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B amountVatBasic(final BigDecimal amountVatBasic) {
            this.amountVatBasic = amountVatBasic;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B amountVatReduced(final BigDecimal amountVatReduced) {
            this.amountVatReduced = amountVatReduced;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B amountVatReduced2(final BigDecimal amountVatReduced2) {
            this.amountVatReduced2 = amountVatReduced2;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B importError(final Integer importError) {
            this.importError = importError;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B importNote(final String importNote) {
            this.importNote = importNote;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B classification(final DocumentClassification classification) {
            this.classification = classification;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B activity(final TaxActivityDto activity) {
            this.activity = activity;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B centre(final TaxCentreDto centre) {
            this.centre = centre;
            return self();
        }

        @java.lang.SuppressWarnings("all")
        public B contract(final TaxContractDto contract) {
            this.contract = contract;
            return self();
        }

        @Override
        @java.lang.SuppressWarnings("all")
        protected abstract B self();

        @Override
        @java.lang.SuppressWarnings("all")
        public abstract C build();

        @Override
        @java.lang.SuppressWarnings("all")
        public String toString() {
            return "TaxDocumentDto.TaxDocumentDtoBuilder(super=" + super.toString() + ", type=" + this.type + ", kind=" + this.kind + ", source=" + this.source + ", miningStatus=" + this.miningStatus + ", status=" + this.status + ", description=" + this.description + ", isdoc=" + this.isdoc + ", pdf=" + this.pdf + ", owner=" + this.owner + ", processor=" + this.processor + ", regNumber=" + this.regNumber + ", supplier=" + this.supplier + ", customerCompanyIdNumber=" + this.customerCompanyIdNumber + ", supplierTaxIdNumber=" + this.supplierTaxIdNumber + ", supplierCompanyIdNumber=" + this.supplierCompanyIdNumber + ", supplierPerson=" + this.supplierPerson + ", currency=" + this.currency + ", issueDate=" + this.issueDate + ", taxableSupplyDate=" + this.taxableSupplyDate + ", dueDate=" + this.dueDate + ", vatApplicable=" + this.vatApplicable + ", vatBasic=" + this.vatBasic + ", vatReduced=" + this.vatReduced + ", vatReduced2=" + this.vatReduced2 + ", vatTotal=" + this.vatTotal + ", baseVatBasic=" + this.baseVatBasic + ", baseVatReduced=" + this.baseVatReduced + ", baseVatReduced2=" + this.baseVatReduced2 + ", baseVat0=" + this.baseVat0 + ", baseTotal=" + this.baseTotal + ", amountTotal=" + this.amountTotal + ", ownerNote=" + this.ownerNote + ", processorNote=" + this.processorNote + ", duplicated=" + this.duplicated + ", extractRate=" + this.extractRate + ", extractCorrectedRate=" + this.extractCorrectedRate + ", amountVatBasic=" + this.amountVatBasic + ", amountVatReduced=" + this.amountVatReduced + ", amountVatReduced2=" + this.amountVatReduced2 + ", importError=" + this.importError + ", importNote=" + this.importNote + ", classification=" + this.classification + ", activity=" + this.activity + ", centre=" + this.centre + ", contract=" + this.contract + ")";
        }
    }

    @java.lang.SuppressWarnings("all")
    private static final class TaxDocumentDtoBuilderImpl extends TaxDocumentDtoBuilder<TaxDocumentDto, TaxDocumentDtoBuilderImpl> {
        @java.lang.SuppressWarnings("all")
        @Override
        protected TaxDocumentDtoBuilderImpl self() {
            return this;
        }

        @Override
        @java.lang.SuppressWarnings("all")
        public TaxDocumentDto build() {
            return new TaxDocumentDto(this);
        }
    }

    /**
     * Existing fields can be referenced using Fields.
     */
    public static final class Fields {
        public static final String type = "type";

        public static final String kind = "kind";

        public static final String source = "source";

        public static final String miningStatus = "miningStatus";

        public static final String status = "status";

        public static final String description = "description";

        public static final String isdoc = "isdoc";

        public static final String pdf = "pdf";

        public static final String owner = "owner";

        public static final String processor = "processor";

        public static final String regNumber = "regNumber";

        public static final String supplier = "supplier";

        public static final String customerCompanyIdNumber = "customerCompanyIdNumber";

        public static final String supplierTaxIdNumber = "supplierTaxIdNumber";

        public static final String supplierCompanyIdNumber = "supplierCompanyIdNumber";

        public static final String supplierPerson = "supplierPerson";

        public static final String currency = "currency";

        public static final String issueDate = "issueDate";

        public static final String taxableSupplyDate = "taxableSupplyDate";

        public static final String dueDate = "dueDate";

        public static final String vatApplicable = "vatApplicable";

        public static final String vatBasic = "vatBasic";

        public static final String vatReduced = "vatReduced";

        public static final String vatReduced2 = "vatReduced2";

        public static final String vatTotal = "vatTotal";

        public static final String baseVatBasic = "baseVatBasic";

        public static final String baseVatReduced = "baseVatReduced";

        public static final String baseVatReduced2 = "baseVatReduced2";

        public static final String baseVat0 = "baseVat0";

        public static final String baseTotal = "baseTotal";

        public static final String amountTotal = "amountTotal";

        public static final String ownerNote = "ownerNote";

        public static final String processorNote = "processorNote";

        public static final String duplicated = "duplicated";

        public static final String extractRate = "extractRate";

        public static final String extractCorrectedRate = "extractCorrectedRate";

        public static final String amountVatBasic = "amountVatBasic";

        public static final String amountVatReduced = "amountVatReduced";

        public static final String amountVatReduced2 = "amountVatReduced2";

        public static final String importError = "importError";

        public static final String importNote = "importNote";

        public static final String classification = "classification";

        public static final String activity = "activity";

        public static final String centre = "centre";

        public static final String contract = "contract";
    }
}
