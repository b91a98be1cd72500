/*
 * Dagger members injector for PdfViewerActivity: it holds two providers, and injectMembers takes
 * one value from each and writes it into the activity's fLocalFilesDataSource and repository
 * fields. create is the factory that wraps both providers, and the static inject methods set a
 * single field directly. Because get() is called on each injectMembers call, the providers' own
 * scoping decides whether activities share one instance or each get a new one.
 */
package net.bririvex.nomad.pdfviewer;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.bririvex.nomad.data.Repository;
import net.bririvex.nomad.database.LocalFilesDataSource;

public final class PdfViewerActivity_MembersInjector
        implements MembersInjector<PdfViewerActivity> {
    private final Provider<LocalFilesDataSource> fLocalFilesDataSourceProvider;

    private final Provider<Repository> repositoryProvider;

    public PdfViewerActivity_MembersInjector(
            Provider<LocalFilesDataSource> pFLocalFilesDataSourceProvider,
            Provider<Repository> pRepositoryProvider) {

        this.fLocalFilesDataSourceProvider = pFLocalFilesDataSourceProvider;
        this.repositoryProvider = pRepositoryProvider;
    }

    public static MembersInjector<PdfViewerActivity> create(
            Provider<LocalFilesDataSource> pFLocalFilesDataSourceProvider,
            Provider<Repository> pRepositoryProvider) {
        return new PdfViewerActivity_MembersInjector(
                pFLocalFilesDataSourceProvider, pRepositoryProvider);
    }

    @Override
    public void injectMembers(PdfViewerActivity instance) {
        injectFLocalFilesDataSource(instance, fLocalFilesDataSourceProvider.get());
        injectRepository(instance, repositoryProvider.get());
    }

    public static void injectFLocalFilesDataSource(
            PdfViewerActivity instance, LocalFilesDataSource fLocalFilesDataSource) {
        instance.fLocalFilesDataSource = fLocalFilesDataSource;
    }

    public static void injectRepository(PdfViewerActivity instance, Repository repository) {
        instance.repository = repository;
    }
}
