package adstate;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ads.AdRepository;

import app.sync.Counter;
import app.sync.LogFileWriter;

/**
 * This {@link ViewModel} Factory is just to make sure that when a ViewModel is created
 * its required input arguments are passed to it.
 */
public final class AdViewModelFactory implements ViewModelProvider.Factory {
    public final Counter appPreference;
    public final LogFileWriter fLog;
    public final AdRepository adRepository;

    public AdViewModelFactory(Counter appPreference, LogFileWriter fLog, AdRepository adRepository) {
        this.appPreference = appPreference;
        this.fLog = fLog;
        this.adRepository = adRepository;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts any supertype of TrDashboardViewModel, such as ViewModel
        // itself; the unchecked cast relies on this.
        if (modelClass.isAssignableFrom(TrDashboardViewModel.class)) {
            return (T) new TrDashboardViewModel(appPreference, fLog, adRepository);
        }
        // Any other class fails immediately instead of returning null.
        throw new IllegalArgumentException("unknown model class " + modelClass);
    }
}
